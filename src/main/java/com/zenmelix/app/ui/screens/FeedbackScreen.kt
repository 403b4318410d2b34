/*
 * Keeps the feedback form's values in remembered Compose state. submit gathers them, reads the
 * addon names if details are wanted, and sends everything through PlavioFeedback.send on the
 * screen's coroutine scope. It then writes the sending, error and sent flags that the button area
 * at the bottom reads. The screen is a LazyColumn of four keyed items: header, form, details
 * toggle and send area. Editing the message clears both the error text and the thanks line, so an
 * old result never sits next to new text.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.PlavioFeedback
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Chip labels, shown in this order. The first one is the starting choice, and the chosen label is
 * the category string passed to send.
 */
private val feedbackCategories = listOf("Bug", "Idea", "Other")

/**
 * Settings › Feedback: a category, the message, an optional contact and whether to add app
 * details (version, device, installed addon names). Sent through [PlavioFeedback.send]; the
 * result (thanks, or the error it gives) shows under the button.
 */
@Composable
fun FeedbackScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    // send is handed the application context, not the screen's own context.
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val accent = LocalPalette.current.accent
    var category by remember { mutableStateOf(feedbackCategories.first()) }
    var message by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Details start switched on, so addon names are sent unless the user turns the toggle off.
    var includeDetails by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }

    // The early return stops a second send while one is running. Clearing error and sent before
    // launching means at most one of the two shows once a result arrives.
    fun submit() {
        if (sending) return
        sending = true
        error = null
        sent = false
        scope.launch {
            // With details on, the names come from the first value of the addons flow. Any failure
            // reading it becomes an empty list, so the feedback is still sent. With details off,
            // null is passed rather than a list.
            val addons = if (includeDetails) {
                runCatching { repository.addons.first().map { it.name } }.getOrDefault(emptyList())
            } else null
            // On success, only the message is cleared; the category, contact and toggle keep their
            // values for a next message. On failure, the result's own message is shown.
            when (val result = PlavioFeedback.send(appContext, category, message, contact, addons)) {
                PlavioFeedback.SendResult.Sent -> { sent = true; message = "" }
                is PlavioFeedback.SendResult.Failed -> error = result.message
            }
            // Runs after either result and turns the button back on.
            sending = false
        }
    }

    // One colour set shared by both text fields, so they stay alike when focused and unfocused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary,
        unfocusedTextColor = textPrimary,
        focusedBorderColor = accent,
        cursorColor = accent,
    )

    GlowBackground {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item("header") {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                    Spacer(Modifier.width(4.dp))
                    Text("Feedback", style = MaterialTheme.typography.headlineMedium, color = textPrimary, fontWeight = FontWeight.Bold)
                }
            }
            item("form") {
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                        Text(
                            "Found a bug or have an idea? Tell us — we read every message.",
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            feedbackCategories.forEach { c ->
                                FilterChip(
                                    selected = category == c,
                                    onClick = { category = c },
                                    label = { Text(c) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        labelColor = textSecondary,
                                        selectedContainerColor = accent,
                                        selectedLabelColor = Color.Black,
                                    ),
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Input past PlavioFeedback.MAX_MESSAGE_CHARS is cut, so a long paste
                        // keeps only its first MAX_MESSAGE_CHARS characters. Every edit also
                        // clears the error and thanks lines.
                        OutlinedTextField(
                            value = message,
                            onValueChange = { message = it.take(PlavioFeedback.MAX_MESSAGE_CHARS); error = null; sent = false },
                            label = { Text("Your message") },
                            minLines = 4,
                            colors = fieldColors,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        )
                        Spacer(Modifier.height(8.dp))
                        // The contact is kept exactly as typed: this screen neither trims nor
                        // checks it before it goes to send.
                        OutlinedTextField(
                            value = contact,
                            onValueChange = { contact = it },
                            label = { Text("Email (optional, for a reply)") },
                            singleLine = true,
                            colors = fieldColors,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            item("details") {
                SettingsGroup {
                    SettingsToggleRow(
                        icon = Icons.Filled.Info,
                        title = "Include app details",
                        subtitle = "App version, device model and the names of your addons",
                        checked = includeDetails,
                        onCheckedChange = { includeDetails = it },
                    )
                }
            }
            item("send") {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // The button is disabled while sending, which matches the guard at the top of
                    // submit.
                    Button(
                        onClick = { submit() },
                        enabled = !sending,
                        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (sending) {
                            OrbitDots(Modifier.size(24.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Sending…")
                        } else {
                            Text("Send feedback")
                        }
                    }
                    // Error text is shown in red under the button; it is cleared by the next
                    // submit or by any edit to the message.
                    error?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFFFF6B6B))
                    }
                    // Set only by a Sent result and cleared by any message edit or a new submit.
                    if (sent) {
                        Spacer(Modifier.height(8.dp))
                        Text("Thanks! Your feedback was sent.", style = MaterialTheme.typography.bodySmall, color = accent)
                    }
                }
            }
        }
    }
}
