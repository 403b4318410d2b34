/*
 * Draws a full-width pill button that shares the ticked addons as one encoded text bundle. The
 * ticked set drives the button's colour, icon tint and label. A tap encodes each ticked addon
 * through AddonShare.encode and sends the names plus the bundle through the system share chooser.
 * If encoding rejects a URL, a long toast explains why and nothing is shared.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.ShareBundleItem(visibleOrdered: List<InstalledAddon>, context: android.content.Context, selectedIds: androidx.compose.runtime.MutableState<Set<String>>) {
        // Rebuilt on every recomposition from selectedIds.value and kept in visibleOrdered order;
        // selected ids missing from visibleOrdered are left out, so they are never shared.
        val `shareSelected` = visibleOrdered.filter { it.id in selectedIds.value }
        Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
            color = if (shareSelected.isNotEmpty()) LocalPalette.current.accent else Color.White.copy(alpha = .06f),
            onClick = {
                if (shareSelected.isNotEmpty()) {
                    val bundle = try {
                        // Only the name and base URL of each addon go into the bundle.
                        com.zenmelix.app.data.AddonShare.encode(
                            shareSelected.map {
                                com.zenmelix.app.data.SharedAddon(it.name, it.baseUrl)
                            }
                        )
                    } catch (_: com.zenmelix.app.data.UnsafeAddonShareException) {
                        // When encoding throws UnsafeAddonShareException, the user sees why
                        // instead of the bundle being sent.
                        android.widget.Toast.makeText(
                            context,
                            "Sharing blocked: an addon URL may contain a password, token or API key. Share its public install link instead.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        // Leaves the click lambda early so no share intent is built.
                        return@Surface
                    }
                    // List the addon names ahead of the encoded bundle.
                    val names = shareSelected.joinToString(", ") { it.name }
                    // With addons A and B ticked, the first line ends in "(A, B):" and the bundle
                    // follows on the next line.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "My Plavio addons ($names):\n$bundle"
                        )
                    }
                    // The chooser shows the app picker each time rather than reusing a default
                    // target.
                    context.startActivity(
                        Intent.createChooser(send, "Share addon bundle")
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 12.dp
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null,
                    tint = if (shareSelected.isNotEmpty()) Color(0xFF0A0A12)
                    else TextSecondary.copy(alpha = .5f),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                // One ticked addon gives "Share 1 addon"; three give "Share 3 addons".
                Text(
                    if (shareSelected.isEmpty()) "Tick addons to share"
                    else "Share ${shareSelected.size} addon${if (shareSelected.size == 1) "" else "s"}",
                    color = if (shareSelected.isNotEmpty()) Color(0xFF0A0A12)
                    else TextSecondary.copy(alpha = .5f),
                    fontWeight = FontWeight.Bold
                )
            }
        }
}
