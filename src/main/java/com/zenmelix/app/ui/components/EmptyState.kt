/*
 * Provides two stateless placeholder screens, one for empty content and one for errors, each made
 * of centered text with an optional accent-colored button. EmptyState fills only the width and can
 * therefore sit inside other layouts, while ErrorState fills all available space. Both take their
 * button colors from LocalPalette's accent and onAccent and show the button only when a click
 * handler is given.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Centered message for an empty list: a title, an optional description and, when both
 * [actionLabel] and [onAction] are given, one button.
 */
@Composable
fun EmptyState(
    title: String,
    description: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only the width is filled, so the column is as tall as its content and vertical centering
    // matters only when the caller's modifier gives it a height.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
            textAlign = TextAlign.Center,
        )
        // A null, empty or all-space description drops both the text and its 6dp spacer.
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary,
                textAlign = TextAlign.Center,
            )
        }
        // A label without a handler, or a handler without a label, shows no button and no 16dp
        // spacer.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            val accent = LocalPalette.current.accent
            Button(
                onClick = onAction,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = LocalPalette.current.onAccent,
                ),
            ) { Text(actionLabel) }
        }
    }
}

/**
 * Full-size error message with a retry button when [onRetry] is given. The button reads
 * [actionLabel] ("Retry" unless told otherwise).
 */
@Composable
fun ErrorState(
    message: String,
    onRetry: (() -> Unit)? = null,
    actionLabel: String = "Retry",
    modifier: Modifier = Modifier,
) {
    // Filling all available space lets the message sit in the middle of the whole area it
    // replaces.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            message,
            style = MaterialTheme.typography.bodyLarge,
            color = textSecondary,
            textAlign = TextAlign.Center,
        )
        // Without onRetry, actionLabel is ignored and only the message shows.
        if (onRetry != null) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(
                    containerColor = LocalPalette.current.accent,
                    contentColor = LocalPalette.current.onAccent,
                ),
            ) { Text(actionLabel) }
        }
    }
}
