/*
 * Adapts six captured values to a two-String function: each call passes the stored Context,
 * StreamRepository, NavHostController, Activity and both MutableState holders, then both strings,
 * to mainActivityLambda and returns its result.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import kotlin.jvm.functions.Function2

class PlayDownloadedFileCallback(
    private val `f$0`: Context,
    private val `f$1`: StreamRepository,
    private val `f$2`: NavHostController,
    private val `f$3`: Activity,
    private val `f$4`: MutableState<*>,
    private val `f$5`: MutableState<*>
) : Function2<String, String, Any?> {
    override fun invoke(p0: String, p1: String): Any {
        return mainActivityLambda(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, p0, p1)
    }
}
