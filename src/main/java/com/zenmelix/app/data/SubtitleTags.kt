package com.zenmelix.app.data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.OrangePrimary
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The facts a subtitle's URL and language tell about it: its format (SRT, VTT, ASS), whether it
 * is for the hard of hearing (SDH) or forced, and where it comes from (the host).
 */
fun subtitleTags(url: String, lang: String): List<String> {
    val path = url.substringBefore('?').lowercase()
    val format = when {
        path.endsWith(".srt") -> "SRT"
        path.endsWith(".vtt") -> "VTT"
        path.endsWith(".ass") || path.endsWith(".ssa") -> "ASS"
        path.endsWith(".sub") -> "SUB"
        else -> null
    }
    val sub = Subtitle(url, lang)
    return listOfNotNull(
        format,
        "SDH".takeIf { subtitleLooksSdh(sub) },
        "Forced".takeIf { subtitleLooksForced(sub) },
        url.toHttpUrlOrNull()?.host?.removePrefix("www."),
    )
}

/**
 * One subtitle row's text: the language name with [fallbackLabel] (e.g. the file name) beside
 * it, and the tags of [subtitleTags] below, accented when [selected].
 */
@Composable
fun SubtitleTags(
    url: String,
    lang: String,
    fallbackLabel: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    val tags = subtitleTags(url, lang)
    Column(modifier) {
        Text(
            listOfNotNull(languageDisplayName(lang), fallbackLabel?.takeIf { it.isNotBlank() }).joinToString(" · "),
            color = if (selected) OrangePrimary else TextPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                tags.forEach { tag ->
                    Text(
                        tag,
                        color = TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}
