/*
 * Groups the picker's tabs, its possibly-null selected key, the filtered streams, and a selection
 * callback taking a key.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.StreamTab

internal class PickerTabState(
    val tabs: List<StreamTab>,
    val selectedKey: String?,
    val filtered: List<StreamItem>,
    val onSelect: (String) -> Unit,
)
