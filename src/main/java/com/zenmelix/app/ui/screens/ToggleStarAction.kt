/*
 * A no-argument callback that hands its captured addon to vm.toggleStar.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

internal class ToggleStarAction(private val vm: AddonsViewModel, private val addon: InstalledAddon) : () -> Unit {
    override fun invoke() { vm.toggleStar(addon) }
}
