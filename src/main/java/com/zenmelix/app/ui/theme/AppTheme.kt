/*
 * Lists the base app themes, each with a label, a short description and a light flag. darkVariant
 * maps light themes to a dark one, and byName restores a theme from its stored name.
 */
package com.zenmelix.app.ui.theme

enum class AppTheme(val label: String, val blurb: String, val light: Boolean) {
    ONYX("Onyx", "Pure black mono — flat charcoal cards, white accents", false),
    WARM_IVORY("Warm Ivory", "Your current Normal, now frosted", true),
    AURORA_FROST("Aurora Frost", "The vivid one — strongest ambient colour", false),
    TRUE_BLACK("True Black", "AMOLED black — deepest blacks, best battery", false),
    TWILIGHT("Twilight", "Deep indigo night, violet-tinted glass", false),
    PEARL("Pearl", "Cool clean light — white glass over soft grey", true);

    /**
     * Dark themes return themselves; WARM_IVORY and PEARL, the two light ones, return ONYX.
     */
    fun darkVariant(): AppTheme = if (!light) this else ONYX

    companion object {
        fun byName(name: String?): AppTheme {
            // As AccentTheme.byName: the exact constant name; null or unknown names give ONYX.
            return values().firstOrNull { it.name == name } ?: ONYX
        }
    }
}
