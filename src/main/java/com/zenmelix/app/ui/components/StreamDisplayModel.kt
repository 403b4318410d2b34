/*
 * Holds a stream's headline, optional provider text and metadata strings for display.
 */
package com.zenmelix.app.ui.components

data class StreamDisplayModel(
    val headline: String,
    val provider: String?,
    val metadata: List<String>,
)
