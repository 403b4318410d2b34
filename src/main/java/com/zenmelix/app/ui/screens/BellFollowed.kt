/*
 * Sets the boolean state to whether this series is in the repository's followed list. Non-series
 * metas leave the state untouched, and a failed lookup sets it to false.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.StreamRepository

private suspend fun loadBellFollowed(
    meta: MetaDetail,
    repository: StreamRepository,
    state: MutableState<Boolean>,
) {
    if (meta.type != "series") return
    val followed = runCatching {
        repository
            .followedSeries()
            .any { it.metaId == meta.id }
    }.getOrDefault(false)
    state.value = followed
}
