package com.zenmelix.app.ui.screens.player

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.Subtitle

/** The stream an automatic pick chose, with the stream list and subtitles it was chosen from. */
internal data class PendingPick(
    val stream: StreamItem,
    val streams: List<StreamItem>,
    val subtitles: List<Subtitle>,
)
