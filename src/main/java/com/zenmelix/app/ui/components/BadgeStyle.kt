package com.zenmelix.app.ui.components

/**
 * Rating badge styles. `GROUPED` has no asset directory; the other styles name theirs in [assetDir].
 */
enum class BadgeStyle(val displayName: String, val assetDir: String?) {
    GROUPED("Grouped", null),
    ELITE("Elite", "elite"),
    NARD("Nard", "nard"),
    GOLD("Gold", "gold"),
    MINIMALIST("Minimalist", "minimalist");

    companion object {
        /**
         * Matches the constant name, not displayName; null or unknown names fall back to GROUPED.
         */
        fun fromName(name: String?): BadgeStyle =
            entries.firstOrNull { it.name == name } ?: GROUPED
    }
}
