/*
 * A subtitle track; streamResultsFlow dedupes these by url.
 */
package com.zenmelix.app.data

data class Subtitle(val url: String, val lang: String)
