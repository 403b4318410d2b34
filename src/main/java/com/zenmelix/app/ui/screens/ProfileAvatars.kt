/*
 * Maps a fixed list of twelve avatar keys to their drawable resource ids, so screens can list the
 * choices and resolve a stored key to an image.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.R

/** Profile-picture style keys + the drawable for each.
 *  Unknown keys fall back to the first avatar. */
object ProfileAvatars {
    /**
     * Every entry has a matching branch in res, and the first entry is also the fallback image
     * there, so adding a key needs a branch too.
     */
    val KEYS = listOf(
        "man_glasses", "man_beard", "man_blond", "man_cap",
        "woman_bun", "woman_curly", "woman_hijab", "woman_longhair",
        "kid_boy", "kid_cap", "kid_curly", "kid_pigtails"
    )

    /**
     * Matching is exact and case-sensitive, so "Man_Beard" returns avatar_man_glasses, not
     * avatar_man_beard.
     */
    fun res(key: String): Int = when (key) {
        "man_glasses" -> R.drawable.avatar_man_glasses
        "man_beard" -> R.drawable.avatar_man_beard
        "man_blond" -> R.drawable.avatar_man_blond
        "man_cap" -> R.drawable.avatar_man_cap
        "woman_bun" -> R.drawable.avatar_woman_bun
        "woman_curly" -> R.drawable.avatar_woman_curly
        "woman_hijab" -> R.drawable.avatar_woman_hijab
        "woman_longhair" -> R.drawable.avatar_woman_longhair
        "kid_boy" -> R.drawable.avatar_kid_boy
        "kid_cap" -> R.drawable.avatar_kid_cap
        "kid_curly" -> R.drawable.avatar_kid_curly
        "kid_pigtails" -> R.drawable.avatar_kid_pigtails
        else -> R.drawable.avatar_man_glasses
    }
}
