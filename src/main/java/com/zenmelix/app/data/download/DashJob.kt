/*
 * Describes one download job: a key, a target file, an optional URL and an optional segment plan.
 */
package com.zenmelix.app.data.download

import java.io.File

private data class Job(val key: String, val file: File, val url: String?, val sliceOf: DownloadManager.DashSegPlan?)
