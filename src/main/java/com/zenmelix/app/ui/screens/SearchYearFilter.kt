/*
 * Release-year ranges for filtering search results, each with its display label.
 */
package com.zenmelix.app.ui.screens

enum class SearchYearFilter(
    val label: String,
) {
    ANY("Any year"),
    FROM_2020("2020+"),
    YEARS_2010S("2010s"),
    BEFORE_2010("Before 2010"),
}
