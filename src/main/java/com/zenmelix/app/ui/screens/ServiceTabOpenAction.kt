/*
 * Calls the detail callback with the captured meta's type and id, and gives an empty string as the
 * first argument.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

internal class ServiceTabOpenAction(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val meta: MetaPreview,
) : () -> Unit {
    override operator fun invoke() {
        onOpenDetail("", meta.type, meta.id)
    }
}
