/*
 * Pairs a track group and index with a label and a selection flag.
 */
package com.zenmelix.app.ui.screens.player

import androidx.media3.common.TrackGroup

data class TrackOption(
    val group: TrackGroup,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean
)
