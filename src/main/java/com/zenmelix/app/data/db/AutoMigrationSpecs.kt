package com.zenmelix.app.data.db

import androidx.room.migration.AutoMigrationSpec

/**
 * Specs for the AutoMigration steps 35→36 … 43→44 named in [AppDatabase]. None of these steps
 * renames or deletes a table or column, so each spec is plain and Room derives the step from the
 * exported schemas alone.
 */
class AutoMigrationTo36 : AutoMigrationSpec

class AutoMigrationTo37 : AutoMigrationSpec

class AutoMigrationTo38 : AutoMigrationSpec

class AutoMigrationTo39 : AutoMigrationSpec

class AutoMigrationTo40 : AutoMigrationSpec

class AutoMigrationTo41 : AutoMigrationSpec

class AutoMigrationTo42 : AutoMigrationSpec

class AutoMigrationTo43 : AutoMigrationSpec

class AutoMigrationTo44 : AutoMigrationSpec
