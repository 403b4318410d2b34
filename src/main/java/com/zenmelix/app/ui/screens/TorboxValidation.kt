/*
 * Validates a Torbox key by delegating to KeyValidation.torbox and returning its string.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.KeyValidation

private class TorboxValidation {
    suspend operator fun invoke(k: String): String = KeyValidation.torbox(k)
}
