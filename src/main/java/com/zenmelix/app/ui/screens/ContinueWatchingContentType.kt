/*
 * Gives every Continue Watching index a null content type, so all cards share one type.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.PlaybackState

internal class ContinueWatchingContentType(
    private val items: List<PlaybackState>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        val it = items[p1]
        return null
    }
}
