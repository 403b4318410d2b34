/*
 * Holds every argument of one plavioAccountAction23 call so that call can be run again later as a
 * two-argument function taking a Composer and a flags value.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import com.zenmelix.app.data.StreamRepository

class AccountFormRecompose(
    private val repository: StreamRepository,
    private val enabled: Boolean,
    private val title: String,
    private val subtitle: String,
    private val onValueChange: Function1<String, Unit>,
    private val email: String,
    private val password: String,
    private val hint: String?,
    private val onDismiss: Function0<Unit>,
    private val onSubmit: Function0<Unit>,
    private val content: Function2<Composer, Int, Unit>,
    private val onAction: Function0<Unit>,
    private val onSecondary: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * Only the composer and changedFlags come from the caller, and both are nullable and passed on
     * unchanged. The three changed values and all other arguments are fixed when the object is
     * built.
     */
    override fun invoke(composer: Composer?, changedFlags: Int?): Unit {
        return plavioAccountAction23(repository, enabled, title, subtitle, onValueChange, email, password, hint, onDismiss, onSubmit, content, onAction, onSecondary, changed, changed1, changed2, composer, changedFlags)
    }
}
