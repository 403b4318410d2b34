/*
 * Captures the Lifecycle, an optional activity, the playing and position State holders, a
 * coroutine scope, the repository and a context as one function object that receives a
 * DisposableEffectScope.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

// Captured state for the player's lifecycle DisposableEffect.
internal class PlayerScreenLifecycleEffect(
    private val lifecycle: Lifecycle,
    private val activity: Activity?,
    private val isPlayingState: State<Boolean>,
    private val positionState: State<Long>,
    private val scope: CoroutineScope,
    private val repository: StreamRepository,
    private val context: Context
) : Function1<DisposableEffectScope, Any?> {
    /**
     * Hands all seven fields and the effect scope to observeLifecycleEffect, passing State holders
     * rather than values so they can be read as of call time.
     */
    override fun invoke(p1: DisposableEffectScope): Any? = observeLifecycleEffect(lifecycle = lifecycle, activity = activity, isPlayingState = isPlayingState, positionState = positionState, scope = scope, repository = repository, context = context, effectScope = p1)
}
