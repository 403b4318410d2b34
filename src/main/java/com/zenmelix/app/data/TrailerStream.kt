package com.zenmelix.app.data

/** A trailer's title and its YouTube id. */
data class TrailerStream(
    val title: String,
    val ytId: String,
)
