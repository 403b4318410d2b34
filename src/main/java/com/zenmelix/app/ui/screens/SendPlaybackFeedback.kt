package com.zenmelix.app.ui.screens

import android.content.Context

import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlavioFeedback
import com.zenmelix.app.data.StreamRepository

/**
 * Report this playback outcome through PlavioFeedback. Does nothing when no HD base URL
 * can be obtained.
 */
internal suspend fun sendPlaybackFeedback(context: Context, outcome: FeedbackSupport.Outcome, repository: StreamRepository) {
    // A thrown error or a null URL both drop the report without any message.
    val hdUrl = runCatching { repository.plavioHdBaseUrl() }.getOrNull() ?: return
    PlavioFeedback.report(context.applicationContext, hdUrl, outcome)
}
