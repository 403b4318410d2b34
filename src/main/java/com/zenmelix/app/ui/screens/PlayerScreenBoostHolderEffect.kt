/*
 * Bundles the activity, the playback request, the buffering and position State holders, the shared
 * atomic start flag and attempt counter, and the repository and scrobble objects into one function
 * object that takes a DisposableEffectScope. A `DisposableEffectScope.() -> Any?` lambda type is
 * the same type as `Function1<DisposableEffectScope, Any?>`, so an instance can stand in for such
 * a lambda.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.scrobble.ScrobbleManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

// Captured state for the DisposableEffect that owns the boost holder.
internal class PlayerScreenBoostHolderEffect(
    private val activity: Activity?,
    private val request: PlaybackRequest,
    private val bufferingState: State<Boolean>,
    private val positionState: State<Long>,
    private val scope: CoroutineScope,
    private val repository: StreamRepository,
    private val context: Context,
    private val startedFlag: AtomicBoolean,
    private val attemptCounter: AtomicInteger,
    private val errorState: MutableState<String?>,
    private val scrobbleManager: ScrobbleManager,
    private val boostHolder: PlayerScreenBoostHolder
) : Function1<DisposableEffectScope, Any?> {
    /**
     * Forwards all twelve fields plus the effect scope by name to boostHolderEffect, and passes
     * the nullable activity on without a check.
     */
    override fun invoke(p1: DisposableEffectScope): Any? = boostHolderEffect(activity = activity, request = request, bufferingState = bufferingState, positionState = positionState, scope = scope, repository = repository, context = context, startedFlag = startedFlag, attemptCounter = attemptCounter, errorState = errorState, scrobbleManager = scrobbleManager, boostHolder = boostHolder, effectScope = p1)
}
