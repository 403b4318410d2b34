/*
 * Minimum IMDb rating choices for search results, each with its display label.
 */
package com.zenmelix.app.ui.screens

enum class SearchRatingFilter(
    val label: String,
) {
    ANY("Any rating"),
    AT_LEAST_7("7+"),
    AT_LEAST_8("8+"),
}
