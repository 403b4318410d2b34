/*
 * A tab with a key, a label, an item count and an optional logo.
 */
package com.zenmelix.app.ui.components

data class StreamTab(val key: String, val label: String, val count: Int, val logo: String? = null)
