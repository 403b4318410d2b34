package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

/** Routes a new enabled flag for [addon] through [vm]'s setEnabled writer. */
internal class AddonEnabledChange(private val vm: AddonsViewModel, private val addon: InstalledAddon) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Sends the addon captured at construction, paired with the new flag.
        vm.setEnabled(addon, enabled)
    }
}
