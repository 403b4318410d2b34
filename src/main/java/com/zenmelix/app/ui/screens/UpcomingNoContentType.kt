/*
 * Content-type function that returns null for every entry.
 */
package com.zenmelix.app.ui.screens

internal val UpcomingNoContentType: (ComingUpEntry) -> Any? = { null }
