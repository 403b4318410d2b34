package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.simkl.SimklApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Enriches every Simkl watching entry into a card concurrently. Entries
 * already carry the show title + poster from Simkl, so the meta lookup is
 * best-effort.
 */
suspend fun simklUpNextCards(entries: List<SimklApi.WatchingEntry>, repository: StreamRepository): List<UpNextCard> =
    coroutineScope { entries.map { async { simklUpNextCard(it, repository) } }.awaitAll() }
