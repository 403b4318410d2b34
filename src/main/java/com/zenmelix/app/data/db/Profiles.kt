package com.zenmelix.app.data.db

/** Static constants used to seed / look up the default profile. */
object Profiles {
    /**
     * A fixed id lets re-seeding replace this row instead of adding another.
     */
    const val DEFAULT_ID = "profile_default"

    const val DEFAULT_NAME = "Profile 1"

    const val DEFAULT_AVATAR = "man_glasses"
}
