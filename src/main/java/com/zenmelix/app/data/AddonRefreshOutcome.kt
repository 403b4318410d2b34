/*
 * Reports an addon refresh as either a version change or the unchanged version.
 */
package com.zenmelix.app.data

sealed interface AddonRefreshOutcome {
    data class Updated(val oldVersion: String, val newVersion: String) : AddonRefreshOutcome
    data class UpToDate(val version: String) : AddonRefreshOutcome
}
