/*
 * A no-argument callback that hands its captured addon to vm.remove.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

internal class RemoveAddonAction(private val vm: AddonsViewModel, private val addon: InstalledAddon) : () -> Unit {
    override fun invoke() { vm.remove(addon) }
}
