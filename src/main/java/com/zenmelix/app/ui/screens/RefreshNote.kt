/*
 * Immutable refresh status message, flagged as either an error or not.
 */
package com.zenmelix.app.ui.screens

data class RefreshNote(
    val message: String,
    val isError: Boolean,
)
