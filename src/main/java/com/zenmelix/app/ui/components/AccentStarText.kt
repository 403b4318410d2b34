package com.zenmelix.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * [text] as an AnnotatedString in which every "★" is drawn in [accent] and the rest keeps the
 * Text's own color, e.g. "12 sources · ★ 7.8" gets an accent star.
 */
fun accentStarText(text: String, accent: Color): AnnotatedString = buildAnnotatedString {
    text.split('★').forEachIndexed { index, part ->
        if (index > 0) withStyle(SpanStyle(color = accent)) { append('★') }
        append(part)
    }
}
