/*
 * Filters search results by release year and IMDb rating taken from free-text fields. Each field
 * is parsed by regex into a number, which matchesSearchRefinement checks against the chosen
 * filters. filterSearchRefinements applies that check to any list through accessor lambdas.
 */
package com.zenmelix.app.ui.screens

/**
 * Matches a year from 1800 to 2100 that does not touch other digits; in "2015–2019" the first
 * match, 2015, is used.
 */
private val releaseYearPattern = Regex("(?<!\\d)(18\\d{2}|19\\d{2}|20\\d{2}|2100)(?!\\d)")
private val ratingPattern = Regex("(?<!\\d)(\\d{1,2}(?:[.,]\\d+)?)(?!\\d)")

fun parseSearchReleaseYear(releaseInfo: String?): Int? {
    val value = releaseInfo?.trim().orEmpty()
    if (value.isEmpty()) return null

    return releaseYearPattern.find(value)?.value?.toIntOrNull()
}

fun parseSearchImdbRating(imdbRating: String?): Double? {
    val value = imdbRating?.trim().orEmpty()
    if (value.isEmpty()) return null

    // Only the first one- or two-digit number is considered, so "7,8/10" gives 7.8, while "85%"
    // gives null without trying a later match.
    val rawRating = ratingPattern.find(value)?.groupValues?.getOrNull(1) ?: return null
    return rawRating
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf { it in 0.0..10.0 }
}

fun matchesSearchRefinement(
    releaseInfo: String?,
    imdbRating: String?,
    yearFilter: SearchYearFilter = SearchYearFilter.ANY,
    ratingFilter: SearchRatingFilter = SearchRatingFilter.ANY,
): Boolean {
    val releaseYear = parseSearchReleaseYear(releaseInfo)
    val yearMatches = when (yearFilter) {
        SearchYearFilter.ANY -> true
        // A missing or unparsable year fails every filter except ANY, and ratings behave the same
        // way below.
        SearchYearFilter.FROM_2020 -> releaseYear != null && releaseYear >= 2020
        SearchYearFilter.YEARS_2010S -> releaseYear != null && releaseYear in 2010..2019
        SearchYearFilter.BEFORE_2010 -> releaseYear != null && releaseYear < 2010
    }

    val imdbRatingValue = parseSearchImdbRating(imdbRating)
    val ratingMatches = when (ratingFilter) {
        SearchRatingFilter.ANY -> true
        SearchRatingFilter.AT_LEAST_7 -> imdbRatingValue != null && imdbRatingValue >= 7.0
        SearchRatingFilter.AT_LEAST_8 -> imdbRatingValue != null && imdbRatingValue >= 8.0
    }

    return yearMatches && ratingMatches
}

/**
 * Keeps the original order and calls each accessor once per item.
 */
fun <T> filterSearchRefinements(
    items: List<T>,
    yearFilter: SearchYearFilter = SearchYearFilter.ANY,
    ratingFilter: SearchRatingFilter = SearchRatingFilter.ANY,
    releaseInfo: (T) -> String?,
    imdbRating: (T) -> String?,
): List<T> = items.filter { item ->
    matchesSearchRefinement(
        releaseInfo = releaseInfo(item),
        imdbRating = imdbRating(item),
        yearFilter = yearFilter,
        ratingFilter = ratingFilter,
    )
}
