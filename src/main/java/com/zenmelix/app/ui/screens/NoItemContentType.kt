/*
 * Content-type function that returns null for any item it is given.
 */
package com.zenmelix.app.ui.screens

internal val NoItemContentType: (Any?) -> Any? = { null }
