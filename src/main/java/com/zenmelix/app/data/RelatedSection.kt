package com.zenmelix.app.data

/** One "More info" row of related titles. */
data class RelatedSection(
    val id: String,
    val title: String,
    val metas: List<MetaPreview>,
)
