/*
 * Runs a three-page onboarding flow in which the `step` index picks the animated page, the
 * highlighted progress dot and the label of the main button. The second page offers a one-tap
 * addon install: `repository.addAddonFromUrl` runs in the screen's coroutine scope, and the
 * `installing`, `installedName` and `installError` states choose between a spinner, a success row
 * and the install button. Leaving the flow, through Skip or the last page's button, always goes
 * through `finish`, which sets `settings.onboardingDone` before calling `onDone`. The system back
 * action moves one page back while `step` is above zero.
 */
package com.zenmelix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Source
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Page order matters because a page's index is its `step` value. The install controls and the
 * disabled-Next rule are tied to index 1, so moving or inserting a page means updating the
 * `current == 1` and `step != 1` checks as well.
 */
private val STEPS = listOf(
    OnboardingStep(
        Icons.Filled.PlayArrow,
        "Welcome to Plavio",
        "Plavio is your own streaming hub — movies, shows and live TV, all in one beautiful dark app. No accounts, no subscriptions. You choose the sources, Plavio plays them.",
    ),
    OnboardingStep(
        Icons.Filled.Source,
        "Add your first source",
        "Sources are small addons that bring you catalogs. PlavioMeta is the free starter — trending movies, shows, anime and live picks. One tap installs it; you can add more anytime in Addons.",
    ),
    OnboardingStep(
        Icons.Filled.LiveTv,
        "You're all set",
        "Browse the Home tab, search everything at once, pin your favourite live channels, and keep a watchlist. Enjoy the show!",
    ),
)

/** The PlavioMeta manifest URL, as configured in AppConfig. */
private val PLAVIO_META_MANIFEST: String get() = AppConfig.pmetaManifestUrl().orEmpty()

@Composable
fun OnboardingScreen(repository: StreamRepository, onDone: () -> Unit) {
    // Kept only so it can be passed to `finish` from both exit paths.
    val settings = repository.settings
    val scope = rememberCoroutineScope()

    // `step` and `installing` use `rememberSaveable`, so they survive configuration changes and
    // state restoration.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var installing by rememberSaveable { mutableStateOf(false) }
    // `installError` and `installedName` use plain `remember`, so they reset to null whenever
    // saved state is restored. A null `installError` means no message is shown.
    var installError by remember { mutableStateOf<String?>(null) }
    // Once this is non-null, page 1 shows the success row instead of the install button for as
    // long as this composition lives.
    var installedName by remember { mutableStateOf<String?>(null) }

    // A restored "installing" flag has no running coroutine behind it; clear it once so the
    // install button is never left stuck on the spinner.
    LaunchedEffect(Unit) { installing = false }

    // Back steps to the previous page instead of leaving onboarding.
    BackHandler(enabled = step > 0) { step -= 1 }

    GlowBackground {
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Skip — top-right, only before the last step
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // With three steps the condition is `step < 2`, so Skip appears on pages 0 and 1
                // and is hidden on the last page, where the main button finishes instead.
                if (step < STEPS.size - 1) {
                    // Skipping still marks onboarding done, whether or not an addon was installed.
                    TextButton(onClick = { finish(settings, onDone) }) {
                        Text("Skip", color = TextSecondary)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // The page crossfades over 300 ms whenever `step` changes. During the fade the
            // outgoing page is still composed with its old index, which is why the body reads
            // `current` rather than `step`.
            AnimatedContent(
                targetState = step,
                transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
                label = "onboardingStep",
            ) { current ->
                val s = STEPS[current]
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(96.dp).clip(CircleShape).background(LocalPalette.current.accent.copy(0.16f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(s.icon, null, tint = LocalPalette.current.accent, modifier = Modifier.size(44.dp))
                    }
                    Spacer(Modifier.height(28.dp))
                    Text(s.title, style = MaterialTheme.typography.headlineMedium, color = TextPrimary,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    Text(s.body, style = MaterialTheme.typography.bodyLarge, color = TextSecondary,
                        textAlign = TextAlign.Center, lineHeight = MaterialTheme.typography.bodyLarge.lineHeight)

                    // Checking `current` keeps the install controls on the outgoing page while it
                    // fades out after Next is pressed.
                    if (current == 1) {
                        Spacer(Modifier.height(24.dp))
                        // The branch order sets priority: an install in progress wins over a
                        // finished one, and a finished one wins over the button. After a success
                        // the button is therefore never shown again.
                        when {
                            installing -> Row(verticalAlignment = Alignment.CenterVertically) {
                                OrbitDots(Modifier.size(26.dp))
                                Spacer(Modifier.width(12.dp))
                                Text("Installing PlavioMeta…", color = TextSecondary)
                            }
                            installedName != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Check, null, tint = Color(0xFF4ADE80), modifier = Modifier.size(22.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("$installedName installed ✓", color = TextPrimary, fontWeight = FontWeight.Medium)
                            }
                            else -> Button(
                                onClick = {
                                    installing = true; installError = null
                                    scope.launch {
                                        // The call returns a `Result` instead of throwing, so both
                                        // outcomes are handled below. The coroutine belongs to
                                        // `rememberCoroutineScope`, which is cancelled when this
                                        // screen leaves composition.
                                        val res = repository.addAddonFromUrl(PLAVIO_META_MANIFEST)
                                        // The spinner is cleared before the result is checked, so
                                        // it ends on success and on failure alike.
                                        installing = false
                                        if (res.isSuccess) {
                                            // Falls back to the fixed name when the success value
                                            // or its `name` is null.
                                            installedName = res.getOrNull()?.name ?: "PlavioMeta"
                                        } else {
                                            // Uses the exception's own message when it has one;
                                            // otherwise shows a generic connection hint.
                                            installError = res.exceptionOrNull()?.message
                                                ?: "Couldn't install — check your connection and try again."
                                        }
                                    }
                                },
                                shape = RoundedCornerShape(50),
                                colors = ButtonDefaults.buttonColors(containerColor = LocalPalette.current.accent, contentColor = Color.White),
                            ) { Text("Install PlavioMeta", fontWeight = FontWeight.Bold) }
                        }
                        // The error is drawn below whichever of the three rows is active. Because
                        // the failure path leaves the button visible, this text sits right under
                        // the retry button.
                        installError?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFFFF6B6B), textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // The weighted spacer takes all leftover height, pinning the dots and the main button
            // to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // Progress dots
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dot matching `step` is drawn at 10 dp in the accent colour; the others are 8
                // dp in translucent white.
                STEPS.indices.forEach { i ->
                    Box(
                        Modifier.size(if (i == step) 10.dp else 8.dp).clip(CircleShape)
                            .background(if (i == step) LocalPalette.current.accent else Color.White.copy(0.2f)),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Only page 1 with an install running disables the button. For example, on step 0 the
            // value is true, and on step 1 with `installing` true it is false.
            val advanceEnabled = step != 1 || !installing
            // On steps 0 and 1 a tap moves forward one page; on step 2 it calls `finish`.
            Button(
                onClick = {
                    if (step < STEPS.size - 1) step += 1 else finish(settings, onDone)
                },
                enabled = advanceEnabled,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = LocalPalette.current.accent, contentColor = Color.White),
            ) {
                Text(
                    if (step < STEPS.size - 1) "Next" else "Start watching",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Shared by Skip and the final button, so both exits set the same flag. The flag is assigned
 * before `onDone`, so the caller's navigation runs after `onboardingDone` is already true.
 */
private fun finish(settings: SettingsStore, onDone: () -> Unit) {
    settings.onboardingDone = true
    onDone()
}
