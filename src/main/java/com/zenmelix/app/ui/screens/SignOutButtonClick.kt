package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the screen state and manager into a no-argument callback; invoking it forwards every
 * captured value to signOutFromSignedInView unchanged.
 */
internal class SignOutButtonClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val manager: PlavioAccountManager,
    private val refreshTick: MutableState<Int>,
    private val error: MutableState<String?>,
    private val mode: MutableState<Mode>
) : Function0<Unit> {
    override fun invoke(): Unit {
        return signOutFromSignedInView(scope, busy, notice, manager, refreshTick, error, mode)
    }
}
