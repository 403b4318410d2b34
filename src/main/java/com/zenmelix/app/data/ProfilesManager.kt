package com.zenmelix.app.data

import android.content.Context
import android.content.Intent
import android.os.Process
import com.zenmelix.app.MainActivity
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CurrentProfile
import com.zenmelix.app.data.db.ProfileRow
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Manages the local profiles and the default / active profile selection. */
class ProfilesManager(
    private val db: AppDatabase,
    private val settings: SettingsStore,
) {

  companion object {
    /** Relaunches [MainActivity] in a fresh task and kills the current process. */
    fun restartApp(context: Context) {
      val intent =
          Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
          }
      context.startActivity(intent)
      // Killing the process drops in-memory state such as CurrentProfile, so the relaunched task
      // starts from a fresh process.
      Process.killProcess(Process.myPid())
    }
  }

  /**
   * Seeds a default profile when none exist; otherwise repairs the default and active profile
   * selection.
   */
  suspend fun ensureSeeded(): Unit =
      withContext(Dispatchers.IO) {
        val dao = db.profileDao()
        val existing = dao.getAll()
        if (existing.isEmpty()) {
          val id = "profile_default"
          dao.upsert(
              ProfileRow(
                  id = id,
                  name = "Profile 1",
                  avatarKey = "man_glasses",
                  isDefault = true,
                  createdAtMs = System.currentTimeMillis(),
              ),
          )
          settings.setDefaultProfileId(id)
        } else {
          val defaultRow = existing.firstOrNull { it.isDefault }
          val savedDefault = existing.firstOrNull { it.id == settings.getDefaultProfileId() }
          // A saved default that matches a row wins over the DB flag, and the flags are re-synced
          // to it. Settings are left as they are in this branch.
          if (savedDefault != null && defaultRow?.id != savedDefault.id) {
            dao.clearDefaults()
            dao.markDefault(savedDefault.id)
          } else if (defaultRow == null) {
            // No row carries the flag, so the saved default is used if it matches a row, else the
            // first row from getAll.
            val next = savedDefault ?: existing.first()
            dao.markDefault(next.id)
            settings.setDefaultProfileId(next.id)
          } else {
            settings.setDefaultProfileId(defaultRow.id)
          }
          // Runs after the default repair above, so an active id that matches no row, blank
          // included, falls back to the repaired default.
          if (existing.none { it.id == settings.getActiveProfileId() }) {
            settings.setActiveProfileId(settings.getDefaultProfileId())
            CurrentProfile.id = settings.getDefaultProfileId()
          }
        }
      }

  /**
   * Applies a profile chosen for this process only.
   *
   * Reads and **clears** `pendingSwitchProfileId` from [settings] once.
   * If there is no pending id, uses [SettingsStore.getDefaultProfileId] for the session.
   */
  fun applyColdStartProfile() {
    val pending = settings.getPendingSwitchProfileId()
    // A blank value means nothing is queued. Clearing it to "" makes a queued switch apply to one
    // cold start only.
    if (pending.isNotBlank()) {
      settings.setPendingSwitchProfileId("")
      settings.setActiveProfileId(pending)
      CurrentProfile.id = pending
    } else {
      settings.setActiveProfileId(settings.getDefaultProfileId())
      CurrentProfile.id = settings.getDefaultProfileId()
    }
  }

  suspend fun create(name: String, avatarKey: String): ProfileRow =
      withContext(Dispatchers.IO) {
        val id = "profile_" + UUID.randomUUID().toString().replace("-", "").take(16)
        val row =
            ProfileRow(
                id = id,
                name = name.trim().ifBlank { "Profile" },
                avatarKey = avatarKey,
                isDefault = false,
                createdAtMs = System.currentTimeMillis(),
            )
        db.profileDao().upsert(row)
        row
      }

  suspend fun rename(id: String, name: String): Unit =
      withContext(Dispatchers.IO) {
        val dao = db.profileDao()
        val row = dao.getById(id) ?: return@withContext
        // A blank name keeps the current name.
        dao.upsert(row.copy(name = name.trim().ifBlank { row.name }))
      }

  suspend fun setAvatar(id: String, avatarKey: String): Unit =
      withContext(Dispatchers.IO) {
        val dao = db.profileDao()
        val row = dao.getById(id) ?: return@withContext
        dao.upsert(row.copy(avatarKey = avatarKey))
      }

  /** Default is chosen for the next cold start. */
  suspend fun setDefault(id: String): Unit =
      withContext(Dispatchers.IO) {
        val dao = db.profileDao()
        if (dao.getById(id) == null) return@withContext
        // Clearing first leaves exactly one row flagged as default.
        dao.clearDefaults()
        dao.markDefault(id)
        settings.setDefaultProfileId(id)
      }

  /**
   * Deletes a profile + its profile-scoped data. Returns false if it's the last profile or it
   * doesn't exist.
   */
  suspend fun delete(id: String): Boolean =
      withContext(Dispatchers.IO) {
        val dao = db.profileDao()
        val all = dao.getAll()
        // Refusing to delete the last profile guarantees that remaining.first() below has a row
        // and cannot throw.
        if (all.size <= 1) return@withContext false
        if (all.none { it.id == id }) return@withContext false
        // Remove all profile-scoped data before the profile row itself.
        db.watchlistDao().deleteForProfile(id)
        db.favoriteDao().deleteForProfile(id)
        db.titleStatusDao().deleteForProfile(id)
        db.playbackDao().deleteForProfile(id)
        db.watchedDao().deleteForProfile(id)
        db.customListDao().deleteItemsForProfile(id)
        db.customListDao().deleteListsForProfile(id)
        dao.deleteById(id)
        val remaining = dao.getAll()
        // The default is reassigned before the active check, so a deleted active profile falls
        // back to the new default.
        if (settings.getDefaultProfileId() == id) {
          val next = remaining.first()
          dao.clearDefaults()
          dao.markDefault(next.id)
          settings.setDefaultProfileId(next.id)
        }
        if (settings.getActiveProfileId() == id) {
          settings.setActiveProfileId(settings.getDefaultProfileId())
          CurrentProfile.id = settings.getDefaultProfileId()
        }
        true
      }

  /**
   * Queues a profile switch: the next [applyColdStartProfile] selects it and clears
   * the pending key. The profile also becomes active for the current process right away.
   */
  fun switchTo(id: String) {
    // The pending id carries the switch across a restart. Without it, applyColdStartProfile would
    // reset the session to the default.
    settings.setPendingSwitchProfileId(id)
    settings.setActiveProfileId(id)
    CurrentProfile.id = id
  }
}
