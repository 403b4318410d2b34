package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository

/**
 * The String fields f$2 to f$4 and the Function0 fields f$5 and f$6 share types, so only their
 * order in the call below tells them apart.
 */
class `DetailScreenKt$$ExternalSyntheticLambda18`(
    streamRepository: StreamRepository?,
    customListsRepository: CustomListsRepository?,
    str: String?,
    str2: String?,
    str3: String?,
    function0: Function0<*>?,
    function02: Function0<*>?,
    function1: Function1<*, *>?,
    function2: Function2<*, *, *>?,
    function3: Function3<*, *, *, *>?,
    i5: Int,
    i6: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: StreamRepository? = streamRepository
    @JvmField val `f$1`: CustomListsRepository? = customListsRepository
    @JvmField val `f$2`: String? = str
    @JvmField val `f$3`: String? = str2
    @JvmField val `f$4`: String? = str3
    @JvmField val `f$5`: Function0<*>? = function0
    @JvmField val `f$6`: Function0<*>? = function02
    @JvmField val `f$7`: Function1<*, *>? = function1
    @JvmField val `f$8`: Function2<*, *, *>? = function2
    @JvmField val `f$9`: Function3<*, *, *, *>? = function3
    @JvmField val `f$10`: Int = i5
    @JvmField val `f$11`: Int = i6

    /**
     * The Composer argument may be null. A null second argument fails the cast to Int and throws
     * before the target runs.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return DetailScreenKt.`$r8$lambda$cQgcZdb9QQdtfpPQYp4XUka02jA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, obj as Composer?, obj2 as Int)
    }
}
