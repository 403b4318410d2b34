package com.zenmelix.app.data

/** Which player opens a stream. Stored in settings by its constant name. */
enum class PlayerChoice(val label: String, val blurb: String) {
    BUILT_IN("Built-in player", "Subtitles, skip intro, next episode and resume all work"),
    EXTERNAL("External player", "Hand streams to another video app installed on the device"),
    ASK("Ask every time", "Choose a player each time a stream starts");

    companion object {
        /** Matches the constant name; null or unknown names fall back to BUILT_IN. */
        fun fromName(name: String?): PlayerChoice = entries.firstOrNull { it.name == name } ?: BUILT_IN
    }
}
