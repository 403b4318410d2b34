package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamRepository

/**
 * Sets the Plavio status for one item: tapping the status that is already selected clears it
 * (status = null), tapping a different status sets that one.
 */
internal suspend fun setPlavioStatusFor(
    repository: StreamRepository,
    addonId: String,
    pulseType: String,
    itemId: String,
    itemName: String,
    posterUrl: String,
    isSelected: Boolean,
    status: String,
) = repository.setPlavioStatus(
    addonId,
    pulseType,
    itemId,
    itemName,
    posterUrl,
    if (isSelected) null else status,
)
