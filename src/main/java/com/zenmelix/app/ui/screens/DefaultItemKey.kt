package com.zenmelix.app.ui.screens

/** Yields null for every item. */
private val DefaultItemKey: (Any?) -> Nothing? = { null }
