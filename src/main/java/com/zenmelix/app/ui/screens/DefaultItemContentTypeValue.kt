package com.zenmelix.app.ui.screens

/** Default `contentType`: null for every item. */
private val DefaultItemContentType: (Any?) -> Nothing? = { null }
