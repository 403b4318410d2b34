/*
 * Names the function shape taking a nullable Composer and an Int.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer

internal typealias TrailerPlayerComposableContent = (Composer?, Int) -> Unit
