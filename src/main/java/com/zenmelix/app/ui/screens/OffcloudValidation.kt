/*
 * Checks an Offcloud key via KeyValidation.offcloud, suspending until it returns a string.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.KeyValidation

private class OffcloudValidation {
    suspend operator fun invoke(k: String): String = KeyValidation.offcloud(k)
}
