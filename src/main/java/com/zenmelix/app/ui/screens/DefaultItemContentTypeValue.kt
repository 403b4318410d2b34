package com.zenmelix.app.ui.screens

/** Default `contentType`: null for every item. */
private val DefaultItemContentTypeValue: (Any?) -> Nothing? = { null }
