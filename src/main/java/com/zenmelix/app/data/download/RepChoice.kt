/*
 * Holds one candidate's kind, bandwidth and height together with its DashSegPlan.
 */
package com.zenmelix.app.data.download

internal data class RepChoice(
    val kind: String,
    val bandwidth: Long,
    val height: Int,
    val plan: DownloadManager.DashSegPlan,
)
