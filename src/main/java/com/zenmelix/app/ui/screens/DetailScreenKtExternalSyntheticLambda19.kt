package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.SettingsStore

/**
 * Led by a MetaDetail instead of a Boolean, with an extra Boolean f$8 between the Function1 fields
 * and the SettingsStore. Its argument order therefore differs from
 * DetailScreenKt$$ExternalSyntheticLambda0.
 */
class `DetailScreenKt$$ExternalSyntheticLambda19`(
    metaDetail: MetaDetail?,
    list: List<*>?,
    z: Boolean,
    str: String?,
    function0: Function0<*>?,
    function02: Function0<*>?,
    function1: Function1<*, *>?,
    function12: Function1<*, *>?,
    z2: Boolean,
    settingsStore: SettingsStore?,
    map: Map<*, *>?,
    z3: Boolean,
    i5: Int,
    i6: Int,
    i7: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: MetaDetail? = metaDetail
    @JvmField val `f$1`: List<*>? = list
    @JvmField val `f$2`: Boolean = z
    @JvmField val `f$3`: String? = str
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: Function0<*>? = function02
    @JvmField val `f$6`: Function1<*, *>? = function1
    @JvmField val `f$7`: Function1<*, *>? = function12
    @JvmField val `f$8`: Boolean = z2
    @JvmField val `f$9`: SettingsStore? = settingsStore
    @JvmField val `f$10`: Map<*, *>? = map
    @JvmField val `f$11`: Boolean = z3
    @JvmField val `f$12`: Int = i5
    @JvmField val `f$13`: Int = i6
    @JvmField val `f$14`: Int = i7

    /**
     * All fifteen fields are forwarded by position, then the Composer and Int. A null second
     * argument throws on the Int cast.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return DetailScreenKt.`$r8$lambda$CWBxAuoIjvaGw7ye_VedF55_I_U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, obj as Composer?, obj2 as Int)
    }
}
