package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import com.zenmelix.app.data.SettingsStore

/**
 * Takes the same fourteen values in the same order as DetailScreenKt$$ExternalSyntheticLambda0 but
 * calls a different DetailScreenKt function, so the two are not interchangeable.
 */
class `DetailScreenKt$$ExternalSyntheticLambda28`(
    z: Boolean,
    list: List<*>?,
    z2: Boolean,
    str: String?,
    function0: Function0<*>?,
    function02: Function0<*>?,
    function1: Function1<*, *>?,
    function12: Function1<*, *>?,
    settingsStore: SettingsStore?,
    map: Map<*, *>?,
    z3: Boolean,
    i5: Int,
    i6: Int,
    i7: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: Boolean = z
    @JvmField val `f$1`: List<*>? = list
    @JvmField val `f$2`: Boolean = z2
    @JvmField val `f$3`: String? = str
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: Function0<*>? = function02
    @JvmField val `f$6`: Function1<*, *>? = function1
    @JvmField val `f$7`: Function1<*, *>? = function12
    @JvmField val `f$8`: SettingsStore? = settingsStore
    @JvmField val `f$9`: Map<*, *>? = map
    @JvmField val `f$10`: Boolean = z3
    @JvmField val `f$11`: Int = i5
    @JvmField val `f$12`: Int = i6
    @JvmField val `f$13`: Int = i7

    /**
     * obj is passed on even when null. A null obj2 fails the cast to Int.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return DetailScreenKt.`$r8$lambda$r_hk_9HCxGaCQGg52MXEg5Xrtwg`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, obj as Composer?, obj2 as Int)
    }
}
