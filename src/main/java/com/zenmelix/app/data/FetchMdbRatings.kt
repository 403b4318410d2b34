package com.zenmelix.app.data

/** mdblist ratings for [meta], keyed by its id. */
internal suspend fun fetchMdbRatings(
    meta: MetaPreview,
    repository: StreamRepository,
): Pair<String, MdbListApi.Ratings> = meta.id to (repository.mdbRatings(meta.id) ?: MdbListApi.Ratings())
