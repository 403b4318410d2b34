package com.zenmelix.app.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zenmelix.app.data.VoiceSearchSupport

/**
 * Microphone action that opens the system speech recogniser and delivers the first
 * transcription. Whether it is shown is decided by [VoiceSearchSupport.micVisible]
 * from the availability of a speech-recognition activity and the mic permission state.
 */
@Composable
fun VoiceSearchButton(
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // computed once: whether a speech-recognition activity can be resolved at all.
    val micAvailable = remember(context) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        try {
            context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    // the granted flag is seeded from the system check once and refreshed on tap and
    // after a permission request; the denied flag latches once a request was resolved.
    var latchedGranted by remember { mutableStateOf(permissionGranted(context)) }
    // rememberSaveable keeps the denial across recreation, while the granted flag above uses plain
    // remember and is re-seeded from the system check.
    var deniedLatched by rememberSaveable { mutableStateOf(false) }
    val permState = VoiceSearchSupport.permissionState(latchedGranted, deniedLatched)

    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val list = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Nothing is delivered when the recogniser returns no usable transcription; a
            // cancelled or failed result skips this block entirely.
            VoiceSearchSupport.firstResult(list)?.let(onResult)
        }
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        deniedLatched = true
        latchedGranted = granted
        if (granted) {
            launchSpeech(speechLauncher)
        }
    }

    // Both launchers are registered before this early return, so a result still reaches its
    // callback even if the button is hidden meanwhile.
    if (!VoiceSearchSupport.micVisible(micAvailable, permState)) return

    // re-probe at tap time: the permission may have been granted or revoked in system
    // settings since the last composition. a revocation latches the denial and the tap
    // does nothing further.
    val onClick: () -> Unit = onClick@{
        val freshGranted = permissionGranted(context)
        // Only a change is acted on; a newly seen grant falls through to the re-derived state
        // below.
        if (freshGranted != latchedGranted) {
            latchedGranted = freshGranted
            if (!freshGranted) {
                deniedLatched = true
                return@onClick
            }
        }
        // re-derive after any refresh so a fresh grant takes the speech path below,
        // not the request-permission path
        val freshState = VoiceSearchSupport.permissionState(latchedGranted, deniedLatched)
        when (freshState) {
            VoiceSearchSupport.PermissionState.UNKNOWN ->
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            VoiceSearchSupport.PermissionState.GRANTED ->
                launchSpeech(speechLauncher)
            VoiceSearchSupport.PermissionState.DENIED ->
                Unit
        }
    }

    IconButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Filled.Mic, "Voice search")
    }
}

private fun permissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
}

private fun launchSpeech(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Only the first transcription is used, so the recogniser is asked for just one.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }
    // The recogniser found at probe time may be gone by now; launching can then throw, and the tap
    // is ignored.
    try {
        launcher.launch(intent)
    } catch (_: Exception) {
        // launch failed: stay silent; the button simply has no effect.
    }
}
