package com.zenmelix.app.data

import android.animation.ValueAnimator
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The "Reduced motion" choice: pauses automatic hero slides and decorative pulses. Read once at
 * start by [initialize]; screens observe [reduced], and [shouldReduce] also honours Android's
 * own animation setting.
 */
object MotionPreferences {
    private const val PREFS = "pulse_motion"
    private const val KEY_REDUCED = "reduced_motion"

    private val _reduced = MutableStateFlow(false)

    /** The user's own choice, as set in Appearance. */
    val reduced: StateFlow<Boolean> = _reduced.asStateFlow()

    fun initialize(context: Context) {
        _reduced.value = prefs(context).getBoolean(KEY_REDUCED, false)
    }

    fun setReduced(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_REDUCED, value).apply()
        _reduced.value = value
    }

    /** True when motion should be cut: the user asked for it, or Android's animator scale is off. */
    fun shouldReduce(): Boolean = _reduced.value || !ValueAnimator.areAnimatorsEnabled()

    private fun prefs(context: Context) =
        (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
