/*
 * Packages the coroutine scope, context, repository and screen state holders into one (Uri?) ->
 * Unit object. Each call forwards all of them, unchanged and in a fixed order, plus the received
 * uri to onExportPicked, which does the actual work. The class keeps no state beyond the
 * references it was built with.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

internal class BackupScreenExportLambda(
    private val `$scope`: CoroutineScope,
    private val `$busy$delegate`: MutableState<Boolean>,
    private val `$context`: Context,
    private val `$password$delegate`: MutableState<String>,
    private val `$passwordPrompt$delegate`: MutableState<String?>,
    private val `$status$delegate`: MutableState<Pair<Boolean, String>?>,
    private val `$pendingFileName$delegate`: MutableState<String?>,
    private val `$repository`: StreamRepository,
    private val `$pendingUri$delegate`: MutableState<Uri?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onExportPicked(
        `$scope`,
        `$busy$delegate`,
        `$context`,
        `$password$delegate`,
        `$passwordPrompt$delegate`,
        `$status$delegate`,
        `$pendingFileName$delegate`,
        `$repository`,
        `$pendingUri$delegate`,
        uri,
    )
}
