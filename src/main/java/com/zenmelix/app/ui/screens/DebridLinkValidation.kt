/*
 * Forwards a Debrid-Link key to KeyValidation.debridLink and returns its string result.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.KeyValidation

private class DebridLinkValidation {
    suspend operator fun invoke(k: String): String = KeyValidation.debridLink(k)
}
