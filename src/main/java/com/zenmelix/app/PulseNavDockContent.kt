/*
 * Draws a pill-shaped glass row with one equally weighted DockItem per tab. A tap navigates to the
 * tab's route while saving and restoring back stacks, and the home tab also requests a scroll to
 * top. A long press sets the picker state to true.
 */
package com.zenmelix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.screens.HomeScrollSignal

@Composable
internal fun PulseNavDockContent(
    tabs: List<Tab>,
    currentDestination: NavDestination?,
    labelSizeDp: Float,
    fold: Float,
    navController: NavHostController,
    showHomeCatalogPicker: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .liquidGlass(
                shape = RoundedCornerShape(50),
            )
            .fillMaxSize()
            .padding(horizontal = 6.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    tabs.forEach { tab ->
        val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
        val isHomeTab = tab.route == "home"
        // labelFraction is 1 minus fold, so fold 0 gives full labels and fold 0.25 gives 0.75.
        DockItem(
            tab = tab,
            selected = selected,
            labelFraction = 1f - fold,
            onClick = {
                navController.navigate(tab.route) {
                    // Popping to the start destination stops repeated tab switches from stacking
                    // destinations, and saveState keeps each tab's stack for restoreState.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
                if (isHomeTab) HomeScrollSignal.requestScrollToTop()
            },
            modifier = Modifier.weight(1f),
            labelSizeSp = labelSizeDp,
            // Only the home tab opens the catalog picker on long click
            onLongClick = if (isHomeTab) {
                { showHomeCatalogPicker.value = true }
            } else {
                null
            },
        )
        }
    }
}
