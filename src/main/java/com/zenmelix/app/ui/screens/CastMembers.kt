package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CastMember
import java.util.Locale

/**
 * The cast without repeats, in its first order: a member with a positive id appears once per id,
 * one without an id once per name (case and surrounding spaces ignored).
 */
internal fun dedupeCastMembers(cast: List<CastMember>): List<CastMember> =
    cast.distinctBy { if (it.id > 0) "id:${it.id}" else "name:${it.name.trim().lowercase(Locale.ROOT)}" }

/** Up to two initials for an avatar without a photo: "Ann Lee" gives "AL", "Cher" gives "C", a blank name "?". */
internal fun actorInitials(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    val picked = if (words.size == 1) words else listOf(words.first(), words.last())
    return picked.joinToString("") { it.first().toString() }.uppercase(Locale.ROOT)
}
