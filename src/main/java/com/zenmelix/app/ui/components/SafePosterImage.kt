package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zenmelix.app.ui.theme.LocalPalette

/**
 * Remote poster/artwork image that never fails loudly: a null or blank [url] shows only the glass
 * placeholder, and a load error leaves the placeholder in place.
 */
@Composable
fun SafePosterImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    Box(modifier.background(LocalPalette.current.glassFill)) {
        if (!url.isNullOrBlank()) {
            PrefetchingRemoteImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
    }
}

/**
 * Coil image whose request is also written to the memory and disk caches, so the same art shown
 * again (detail page, list rows) comes from cache. [model] is anything Coil accepts; null draws
 * nothing.
 */
@Composable
fun PrefetchingRemoteImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    val request = if (model is String) {
        ImageRequest.Builder(context)
            .data(model)
            .memoryCacheKey(model)
            .diskCacheKey(model)
            .crossfade(true)
            .build()
    } else {
        model
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
