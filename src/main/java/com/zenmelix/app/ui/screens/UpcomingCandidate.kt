/*
 * Groups addon and meta ids with a name and an optional poster.
 */
package com.zenmelix.app.ui.screens

internal data class UpcomingCandidate(
    val addonId: String,
    val metaId: String,
    val name: String,
    val poster: String?,
)
