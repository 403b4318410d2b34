/*
 * Data class pairing a string id and label with an integer resource id.
 */
package com.zenmelix.app.ui.components

data class PresetAvatar(
    val id: String,
    val label: String,
    val resId: Int,
)
