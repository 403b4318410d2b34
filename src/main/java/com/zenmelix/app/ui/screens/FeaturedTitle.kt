package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

/**
 * A meta preview paired with the id of the addon it was fetched from.
 */
internal data class FeaturedTitle(val addonId: String, val meta: MetaPreview)
