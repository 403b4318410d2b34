/*
 * Builds the appearance settings page as a lazy list of keyed sections, each a header followed by
 * a grouped set of rows, drawn over a GlowBackground. The theme and accent choices live in
 * remembered local state that is seeded once from the repository's settings. Each pick updates
 * that state, writes the enum name back to settings and then calls onThemeChanged. Reduced motion
 * is instead read from a shared StateFlow. ThemeOptionRow and AccentPickerRow only draw the
 * options and report a pick, and the caller's lambdas do the storing.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenmelix.app.R
import com.zenmelix.app.data.MotionPreferences
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.AccentTheme
import com.zenmelix.app.ui.theme.AppTheme
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Appearance: the app theme, the accent colour, reduced motion and the Continue Watching artwork.
 * A new theme or accent is stored and then [onThemeChanged] rebuilds the palette the app draws with.
 */
@Composable
fun AppearanceSettingsScreen(
    repository: StreamRepository,
    onThemeChanged: () -> Unit,
    onBack: () -> Unit = {},
) {
    val settings = repository.settings
    val context = LocalContext.current
    // A stored name that matches no entry falls back to ONYX. Because remember has no keys,
    // settings are read only on first composition, and later outside changes are not picked up
    // while the screen stays composed.
    val theme = remember { mutableStateOf(AppTheme.entries.firstOrNull { it.name == settings.appTheme } ?: AppTheme.ONYX) }
    val accent = remember { mutableStateOf(AccentTheme.byName(settings.accentName)) }
    // The no-argument collectAsState is the StateFlow overload, so the screen recomposes whenever
    // the shared reduced-motion value changes.
    val reducedMotion = MotionPreferences.reduced.collectAsState()
    val cwArtworkPoster = remember { mutableStateOf(settings.cwArtworkPoster) }

    GlowBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item(key = "header") { SettingsSectionHeader(stringResource(R.string.settings_appearance_title), onBack = onBack) }
            item(key = "theme_header") { SettingsSectionHeader("Theme") }
            item(key = "themes") {
                // Each theme is wrapped in its own composable lambda and spread into the vararg,
                // so the group gets one child per AppTheme entry, in enum order.
                SettingsGroup(
                    *AppTheme.entries.map { option ->
                        @Composable {
                            // Selection compares against the local state rather than settings, so
                            // the radio moves as soon as the option is picked.
                            ThemeOptionRow(option, selected = option == theme.value) {
                                theme.value = option
                                // Storing the enum name keeps it in the form that the initial
                                // lookup matches with name equality.
                                settings.appTheme = option.name
                                onThemeChanged()
                            }
                        }
                    }.toTypedArray()
                )
            }
            item(key = "accent_header") { SettingsSectionHeader("Accent") }
            item(key = "accents") {
                SettingsGroup {
                    // The accent path mirrors the theme path: local state first, then the stored
                    // name, then the rebuild callback.
                    AccentPickerRow(accent.value) { picked ->
                        accent.value = picked
                        settings.accentName = picked.name
                        onThemeChanged()
                    }
                }
            }
            item(key = "motion_header") { SettingsSectionHeader("Motion & artwork") }
            item(key = "motion") {
                // Each helper returns a composable lambda, and the trailing call invokes it in
                // place, giving the group two children.
                SettingsGroup(
                    { ReducedMotionToggleContent(context, reducedMotion)() },
                    { CwArtworkPosterToggleContent(settings, cwArtworkPoster)() },
                )
            }
        }
    }
}

/** One theme with its blurb; the row and its radio both pick it. */
@Composable
private fun ThemeOptionRow(theme: AppTheme, selected: Boolean, onSelect: () -> Unit) {
    // The focus ring and clickable come before padding, so both cover the full padded row and not
    // just its contents.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusRing(RoundedCornerShape(16.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio calls the same onSelect as the row, so tapping either behaves the same way.
        RadioButton(
            selected = selected,
            onClick = onSelect,
            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1f lets the label column take all width left after the radio and spacer.
        Column(Modifier.weight(1f)) {
            Text(theme.label, color = textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(theme.blurb, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The accent swatches in a row, each with its name; the selected one is ringed. */
@Composable
internal fun AccentPickerRow(selected: AccentTheme, onSelect: (AccentTheme) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Items are keyed by entry name so each swatch keeps its identity across recompositions.
        items(AccentTheme.entries.size, key = { AccentTheme.entries[it].name }) { index ->
            val option = AccentTheme.entries[index]
            val isSelected = option == selected
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Clipping comes before background and clickable, so both the fill and the ripple
                // stay circular. The border is 3dp in the primary text colour when selected,
                // otherwise 1dp of white at 20% alpha.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(option.swatchBrush)
                        .tvFocusRing(CircleShape)
                        .clickable { onSelect(option) }
                        .border(
                            if (isSelected) 3.dp else 1.dp,
                            if (isSelected) textPrimary else Color.White.copy(alpha = 0.2f),
                            CircleShape,
                        ),
                )
                Spacer(Modifier.height(4.dp))
                // The label switches to the primary text colour to match the selected swatch's
                // ring.
                Text(
                    option.label,
                    color = if (isSelected) textPrimary else textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
