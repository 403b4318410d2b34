/*
 * Data class holding a StreamItem with three integer fields and value-based equality.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

internal data class PreferenceSortKey(
    val stream: StreamItem,
    val debridRank: Int,
    val qualityIdx: Int,
    val index: Int,
)
