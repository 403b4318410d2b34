/*
 * Two sort orders for the library: by when items were added, or by title.
 */
package com.zenmelix.app.ui.screens

enum class LibrarySort { RecentlyAdded, Title }
