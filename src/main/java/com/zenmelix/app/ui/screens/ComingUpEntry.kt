/*
 * One upcoming episode of a show, keyed by addon and meta id, with its air date and badge text.
 */
package com.zenmelix.app.ui.screens

import java.time.LocalDate

data class ComingUpEntry(
    val addonId: String,
    val metaId: String,
    val showName: String,
    val poster: String?,
    val season: Int,
    val episode: Int,
    val episodeTitle: String?,
    val airDate: LocalDate,
    val badge: String
)
