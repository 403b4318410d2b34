/*
 * Holds one stream option: its bandwidth, picture height and URL.
 */
package com.zenmelix.app.data.download

data class Variant(val bandwidth: Long, val height: Int, val url: String)
