package com.zenmelix.app.ui.screens

/** Identifies a piece of content by addon, type and meta id. */
data class DetailTarget(val addonId: String, val type: String, val metaId: String)
