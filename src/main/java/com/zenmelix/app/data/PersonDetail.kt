package com.zenmelix.app.data

/** A cast / crew member with their movie and series credits. */
data class PersonDetail(
    val id: Int,
    val name: String,
    val photo: String?,
    val movies: List<MetaPreview>,
    val series: List<MetaPreview>,
)
