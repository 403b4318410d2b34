/*
 * Holds the seventeen values and callbacks for one snoozable add-on card and exposes them as a
 * Function2 that takes a Composer and an Int. When invoked, it forwards every field unchanged, in
 * declaration order, to addonsScreenLambda, followed by both arguments.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import com.zenmelix.app.data.db.InstalledAddon

/**
 * Fields are fixed at construction, so the card sees changed values such as snoozed or snoozeMins
 * only through a new instance.
 */
internal class AddonSnoozeCardContent(
    private val addon: InstalledAddon,
    private val isConfigurable: Boolean,
    private val refreshing: Boolean,
    private val onRefresh: () -> Unit,
    private val onConfigure: (String) -> Unit,
    private val onToggleStar: () -> Unit,
    private val onToggleEnabled: () -> Unit,
    private val onRemove: () -> Unit,
    private val justRefreshed: Boolean,
    private val refreshNote: RefreshNote,
    private val onRest: () -> Unit,
    private val onWake: () -> Unit,
    private val showWake: Boolean,
    private val snoozed: Boolean,
    private val snoozeMins: Int,
    private val wakeAllSnoozedMins: Int,
    private val timerAutoWakeMins: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Argument order must match addonsScreenLambda's parameters exactly: several Booleans and
        // Ints sit side by side, so a swap would still compile.
        addonsScreenLambda(
            addon,
            isConfigurable,
            refreshing,
            onRefresh,
            onConfigure,
            onToggleStar,
            onToggleEnabled,
            onRemove,
            justRefreshed,
            refreshNote,
            onRest,
            onWake,
            showWake,
            snoozed,
            snoozeMins,
            wakeAllSnoozedMins,
            timerAutoWakeMins,
            p1,
            p2,
        )
    }
}
