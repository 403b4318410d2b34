package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Captures twenty-three values and, when called with a LazyListScope, passes them all to one
 * DetailScreenKt function with the scope last.
 */
class `DetailScreenKt$$ExternalSyntheticLambda7`(
    metaDetail: MetaDetail?,
    z: Boolean,
    detailViewModel: DetailViewModel?,
    f5: Float,
    function0: Function0<*>?,
    streamRepository: StreamRepository?,
    context: Context?,
    focusRequester: FocusRequester?,
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?,
    function2: Function2<*, *, *>?,
    coroutineScope: CoroutineScope?,
    function1: Function1<*, *>?,
    list: List<*>?,
    z2: Boolean,
    browsingPrivacy: BrowsingPrivacy?,
    mutableState3: MutableState<*>?,
    list2: List<*>?,
    mutableState4: MutableState<*>?,
    str: String?,
    function3: Function3<*, *, *, *>?,
    str2: String?,
    mutableState5: MutableState<*>?
) : Function1<Any?, Any?> {
    @JvmField val `f$0`: MetaDetail? = metaDetail
    @JvmField val `f$1`: Boolean = z
    @JvmField val `f$2`: DetailViewModel? = detailViewModel
    @JvmField val `f$3`: Float = f5
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: StreamRepository? = streamRepository
    @JvmField val `f$6`: Context? = context
    @JvmField val `f$7`: FocusRequester? = focusRequester
    @JvmField val `f$8`: MutableState<*>? = mutableState
    @JvmField val `f$9`: MutableState<*>? = mutableState2
    @JvmField val `f$10`: Function2<*, *, *>? = function2
    @JvmField val `f$11`: CoroutineScope? = coroutineScope
    @JvmField val `f$12`: Function1<*, *>? = function1
    @JvmField val `f$13`: List<*>? = list
    @JvmField val `f$14`: Boolean = z2
    @JvmField val `f$15`: BrowsingPrivacy? = browsingPrivacy
    @JvmField val `f$16`: MutableState<*>? = mutableState3
    @JvmField val `f$17`: List<*>? = list2
    @JvmField val `f$18`: MutableState<*>? = mutableState4
    @JvmField val `f$19`: String? = str
    @JvmField val `f$20`: Function3<*, *, *, *>? = function3
    @JvmField val `f$21`: String? = str2
    @JvmField val `f$22`: MutableState<*>? = mutableState5

    /**
     * The argument is cast to LazyListScope?, so null is forwarded and any other type throws
     * ClassCastException. Five MutableState fields, two List fields and two String fields are
     * distinguished only by position, so this order must match the target's parameters exactly.
     */
    override fun invoke(obj: Any?): Any? {
        return DetailScreenKt.`$r8$lambda$OhDlKbGtFkwOy6lP2fBUhVhtJx0`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, obj as LazyListScope?)
    }
}
