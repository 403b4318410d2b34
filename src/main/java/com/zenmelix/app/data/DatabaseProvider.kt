package com.zenmelix.app.data

import android.content.Context
import androidx.room.Room
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.MIGRATION_10_11
import com.zenmelix.app.data.db.MIGRATION_11_12
import com.zenmelix.app.data.db.MIGRATION_12_13
import com.zenmelix.app.data.db.MIGRATION_13_14
import com.zenmelix.app.data.db.MIGRATION_14_15
import com.zenmelix.app.data.db.MIGRATION_15_16
import com.zenmelix.app.data.db.MIGRATION_16_17
import com.zenmelix.app.data.db.MIGRATION_17_18
import com.zenmelix.app.data.db.MIGRATION_18_19
import com.zenmelix.app.data.db.MIGRATION_1_2
import com.zenmelix.app.data.db.MIGRATION_2_3
import com.zenmelix.app.data.db.MIGRATION_3_4
import com.zenmelix.app.data.db.MIGRATION_4_5
import com.zenmelix.app.data.db.MIGRATION_5_6
import com.zenmelix.app.data.db.MIGRATION_6_7
import com.zenmelix.app.data.db.MIGRATION_7_8
import com.zenmelix.app.data.db.MIGRATION_8_9
import com.zenmelix.app.data.db.MIGRATION_9_10

/**
 * One Room instance per process for code that has a Context but no database at hand. The
 * application hands its own instance to [install], so every reader shares it (Room only tells
 * observers of the instance that wrote); before that, [get] opens "pulse-stream.db" with every
 * migration, as PulseApp does.
 */
object DatabaseProvider {
    private const val DB_NAME = "pulse-stream.db"

    @Volatile
    private var instance: AppDatabase? = null

    /** Makes [db] the instance [get] returns (the application calls it once it has opened its own). */
    fun install(db: AppDatabase) {
        synchronized(this) { instance = db }
    }

    fun get(context: Context): AppDatabase =
        instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext ?: context, AppDatabase::class.java, DB_NAME)
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3,
                    MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                    MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                    MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19,
                )
                .build()
                .also { instance = it }
        }
}
