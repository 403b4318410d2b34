/*
 * Offers a Share row in a lazy list that sends a title link through the system share sheet. A
 * click builds a link from type and metaId, wraps it in a plain-text send intent, shows the app
 * chooser, then calls onDismiss. The row is drawn on a rounded, faintly lit background and is
 * followed by a 16 dp gap.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary

private class ShareItem(
    private val type: String,
    private val metaId: String,
    private val name: String?,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val palette: AppPalette,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters here: clip comes before background and clickable, so the fill and
        // the press ripple both take the 12 dp rounded shape, and padding comes last, so the
        // padded area is part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.07f))
                .clickable {
                    // The link is built from type and metaId alone; for example, type movie and
                    // metaId tt1 give a link ending in title/movie/tt1.
                    val link = "plavio://title/$type/$metaId"
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        setType("text/plain")
                        // The name goes in as the subject as it stands, even when it is null.
                        putExtra(Intent.EXTRA_SUBJECT, name)
                        // A null name is left out, so only the link is sent.
                        putExtra(Intent.EXTRA_TEXT, if (name != null) "$name\n$link" else link)
                    }
                    // createChooser makes the system show its app picker on every share, so no
                    // default target app is used.
                    context.startActivity(Intent.createChooser(intent, "Share"))
                    // onDismiss runs right after the chooser is started, without waiting to learn
                    // whether anything was actually shared.
                    onDismiss()
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = palette.accent,
            )
            Spacer(Modifier.width(12.dp))
            // A weight of 1f lets the label take all the width left after the icon and spacer.
            Text(
                "Share",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This gap is drawn outside the rounded row and separates it from whatever item comes
        // next.
        Spacer(Modifier.height(16.dp))
    }
}
