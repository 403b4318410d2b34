/*
 * Renders the TV side of a phone pairing flow as a single lazy-list item. On the left is a QR code
 * for the pairing URL, or a placeholder that shows the server error or a starting message. On the
 * right are the setup steps, the URL and pairing code once a URL exists, and the newest status
 * line from the event list. Every input is a Compose State, so changing one of them from outside
 * recomposes the affected parts.
 */
package com.zenmelix.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * The LazyItemScope receiver means this is only called from inside a lazy list item block. Each
 * State is read during composition, so the caller's updates trigger recomposition and no callbacks
 * are needed.
 */
@Composable
internal fun LazyItemScope.TvAddonSetupContent(
    pairUrl: State<String?>,
    serverError: State<String?>,
    pairCode: State<String?>,
    eventList: State<List<String>>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically,) {
      if (pairUrl.value != null) {
        // Regenerate the QR bitmap only when the pairing URL changes.
        val qr = remember(pairUrl.value) { qrBitmap(pairUrl.value!!) }
        // The white background plus 12dp of inner padding gives the code a light margin around its
        // modules, which phone scanners need to lock on.
        Image(
          bitmap = qr.asImageBitmap(),
          contentDescription = "Scan to add addons from your phone",
          modifier =
            Modifier.size(280.dp)
              .clip(RoundedCornerShape(16.dp))
              .background(Color.White)
              .padding(12.dp),
        )
      } else {
        // The placeholder uses the same 280dp size and rounded clip as the QR image, so the text
        // column does not move when the URL arrives.
        Box(
          modifier = Modifier.size(280.dp).clip(RoundedCornerShape(16.dp)).background(textSecondary.copy(alpha = 0.15f)),
          contentAlignment = Alignment.Center,
        ) {
          // The error text only appears while there is no URL. Once pairUrl is set, serverError is
          // no longer shown anywhere.
          Text(
            serverError.value ?: "Starting…",
            modifier = Modifier.padding(16.dp),
            color = textSecondary,
            textAlign = TextAlign.Center,
          )
        }
      }
      // weight(1f) makes the column take whatever width is left after the 280dp image and the 32dp
      // gap.
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,) {
        Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start) {
          Icon(
            Icons.Filled.PhoneAndroid,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = LocalPalette.current.accent,
          )
          Spacer(Modifier.width(8.dp))
          Text(
            "Scan with your phone",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
          )
        }
        Spacer(Modifier.height(8.dp))
        Text(
          "1. Point your phone camera at the code\n" + "2. Open the page it offers\n" +
            "3. Paste addon manifest URL(s) and send\n" + "4. They appear on this TV — no typing with the remote" ,
          color = textSecondary,
          lineHeight = 30.sp,
          style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(12.dp))
        // The typed-URL fallback and the pairing code are shown only under the same non-null check
        // that controls the QR image.
        if (pairUrl.value != null) {
          Text("Or type on your phone:", color = textSecondary, style = MaterialTheme.typography.labelLarge,)
          Text(pairUrl.value!!, color = LocalPalette.current.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
          Spacer(Modifier.height(8.dp))
          Text(
            "Pairing code: ${pairCode.value}",
            color = textPrimary,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleMedium,
          )
        }
        Spacer(Modifier.height(12.dp))
        // The first element is treated as the latest event. For example, ["Failed: bad URL",
        // "Added X"] shows "Failed: bad URL", and an empty list shows the waiting text.
        val last = eventList.value.firstOrNull()
        // The "== true" makes a null status fall back to the green color. Only text that begins
        // with exactly "Failed" (case-sensitive) is shown in red.
        Text(
          last ?: "Waiting for your phone…",
          color = if (last?.startsWith("Failed") == true) Color(0xFFFF6B6B) else TvFocusGreen,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodyMedium,)
      }
    }
}
