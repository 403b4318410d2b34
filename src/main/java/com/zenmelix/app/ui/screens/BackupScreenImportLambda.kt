/*
 * Bundles the scope, busy and password state, repository, context and status state into a (Uri?)
 * -> Unit object. Each call passes them, with the received uri, straight to onImportPicked.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

internal class BackupScreenImportLambda(
    private val `$scope`: CoroutineScope,
    private val `$busy$delegate`: MutableState<Boolean>,
    private val `$password$delegate`: MutableState<String>,
    private val `$repository`: StreamRepository,
    private val `$context`: Context,
    private val `$status$delegate`: MutableState<Pair<Boolean, String>?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onImportPicked(`$scope`, `$busy$delegate`, `$password$delegate`, `$repository`, `$context`, `$status$delegate`, uri)
}
