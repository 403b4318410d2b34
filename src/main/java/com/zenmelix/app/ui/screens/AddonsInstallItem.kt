/*
 * Renders a card where the user types a manifest URL and starts an install through the view model.
 * Two remembered states hold the typed text and an installing flag. A click with text sets the
 * flag and passes the trimmed text to addAddon, whose completion callback clears both the flag and
 * the text. Separately, an effect watching the view model's add state clears the flag on an Error,
 * so a failed attempt re-enables the button.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Glass card with a URL [OutlinedTextField] and a full-width install [Button]. The button is
 * disabled while an install is in flight; a blank URL resets [vm] and opens the install dialog
 * through [showDialog] instead of installing.
 */
@Composable
internal fun LazyItemScope.AddonsInstallItem(
    vm: AddonsViewModel,
    showDialog: MutableState<Boolean>,
) {
    // remember keeps the text across recompositions, but not across configuration changes, because
    // it is not rememberSaveable.
    val urlInput = remember { mutableStateOf("") }
    // The addAddon callback sets this back to false on success, and a refused URL (an Error state)
    // does too; while it is true the button stays disabled.
    val installing = remember { mutableStateOf(false) }
    // Runs again each time addState changes. States other than Error leave the flag alone, so on
    // success the flag is cleared only by the addAddon callback.
    LaunchedEffect(vm.addState) { if (vm.addState is AddUiState.Error) installing.value = false }
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // The accent is read from the palette once and shared by the field's focused colors
            // and the button colors.
            val accent = LocalPalette.current.accent
            OutlinedTextField(
                value = urlInput.value,
                onValueChange = { urlInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Manifest URL") },
                placeholder = { Text("https://addons.example/manifest.json") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = accent,
                        unfocusedBorderColor = glassBorder,
                        focusedLabelColor = accent,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
            )
            Spacer(Modifier.height(12.dp))
            // The blank check runs on the untrimmed text, so whitespace-only input also opens the
            // dialog. Only non-blank text is trimmed and sent.
            Button(
                onClick = {
                    if (urlInput.value.isBlank()) {
                        // reset runs before the dialog flag is raised, so the dialog never shows
                        // before the view model has been reset.
                        vm.reset()
                        showDialog.value = true
                        // Leaving here keeps installing false and skips addAddon, so the button
                        // stays enabled.
                        return@Button
                    }
                    installing.value = true
                    vm.addAddon(urlInput.value.trim()) { installing.value = false; urlInput.value = "" }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !installing.value,
                shape = RoundedCornerShape(50),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = accent.copy(alpha = 0.2f),
                        contentColor = accent,
                        disabledContainerColor = Color.White.copy(alpha = 0.06f),
                        disabledContentColor = textSecondary,
                    ),
            ) {
                // The label content gets the same installing and urlInput states, so it changes
                // together with the button's enabled state.
                with(InstallButtonContent(installing, urlInput)) { Content() }
            }
        }
    }
}
