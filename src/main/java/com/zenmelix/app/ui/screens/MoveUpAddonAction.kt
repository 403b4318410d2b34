/*
 * A no-argument callback that passes its captured addon and visible ordered list to vm.moveUp.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

internal class MoveUpAddonAction(private val vm: AddonsViewModel, private val addon: InstalledAddon, private val visibleOrdered: List<InstalledAddon>) : () -> Unit {
    override fun invoke() { vm.moveUp(addon, visibleOrdered) }
}
