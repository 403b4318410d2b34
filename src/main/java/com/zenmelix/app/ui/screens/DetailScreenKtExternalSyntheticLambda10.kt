package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository

class `DetailScreenKt$$ExternalSyntheticLambda10`(
    content: StreamsUiState.Content?,
    detailViewModel: DetailViewModel?,
    streamRepository: StreamRepository?,
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function1<Any?, Any?> {
    @JvmField val `f$0`: StreamsUiState.Content? = content
    @JvmField val `f$1`: DetailViewModel? = detailViewModel
    @JvmField val `f$2`: StreamRepository? = streamRepository
    @JvmField val `f$3`: Function0<*>? = function0
    @JvmField val `f$4`: MutableState<*>? = mutableState

    /**
     * The five held values go first, in field order. The argument is cast to StreamItem?, so null
     * is forwarded, but any other type throws ClassCastException.
     */
    override fun invoke(obj: Any?): Any? {
        return DetailScreenKt.`$r8$lambda$6ydDcFhNniB6e7t_KeqJZNosdh8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, obj as StreamItem?)
    }
}
