package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/**
 * Fetches the subtitles an addon offers for one title of the given type.
 */
private class SearchSubtitlesRequest(
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val type: String,
    private val imdbId: String,
) {
    suspend operator fun invoke(): List<Subtitle> =
        repository.api.fetchSubtitles(addon.baseUrl, type, imdbId)
}

/** The per-addon requests that [searchSubtitles] merges into one list. */
internal object SubtitleAggregation {
    /** One addon's subtitle fetch for a title, to run inside the repository's request gate. */
    fun subtitleRequest(
        repository: StreamRepository,
        addon: InstalledAddon,
        type: String,
        imdbId: String,
    ): suspend () -> List<Subtitle> = { SearchSubtitlesRequest(repository, addon, type, imdbId)() }
}
