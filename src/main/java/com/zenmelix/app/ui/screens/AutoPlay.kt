/*
 * Bundles one stream item with a subtitle list as a value-compared record.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.Subtitle

data class AutoPlay(val stream: StreamItem, val subtitles: List<Subtitle>)
