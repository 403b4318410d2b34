package com.zenmelix.app.data.db

/**
 * Process-wide holder for the active profile id, used as the default for the
 * profile-scoped DAO queries.
 */
object CurrentProfile {
    /**
     * Volatile, so a profile switch made on one thread is seen by DAO calls on other threads.
     */
    @Volatile
    var id: String = "profile_default"
}
