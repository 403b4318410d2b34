/*
 * Draws the SettingsEntry at a lazy list index by invoking its content. Any element that is not a
 * SettingsEntry fails the cast.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemContentLambda(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        (items[index] as SettingsEntry).content.invoke()
    }
}
