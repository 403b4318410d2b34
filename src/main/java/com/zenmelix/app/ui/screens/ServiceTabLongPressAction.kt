/*
 * A zero-argument action that passes the captured meta to the long-press callback when it is
 * invoked.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

internal class ServiceTabLongPressAction(
    private val onLongPress: (MetaPreview) -> Unit,
    private val meta: MetaPreview,
) : () -> Unit {
    override operator fun invoke() {
        onLongPress(meta)
    }
}
