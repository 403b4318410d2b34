package com.zenmelix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Process-wide cache of pre-blurred poster bitmaps. Each URL is blurred
 * once on the IO dispatcher and the result is cached, so the screen can
 * show a plain `Image` painter instead of blurring while drawing.
 *
 * Keyed by image URL. An [LruCache] capped at 24 entries bounds memory
 * to 24 small 72×108 bitmaps. A [ConcurrentHashMap] of in-flight
 * [Deferred]s dedupes parallel loads of the same URL.
 */
internal object PreBlurredPosters {
    private val cache = LruCache<String, Bitmap>(24)
    private val inFlight = ConcurrentHashMap<String, Deferred<Bitmap?>>()
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and loads run outside the
     * caller's scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Returns the cached bitmap or null if it hasn't been loaded yet. */
    fun cached(url: String?): Bitmap? = url?.takeIf { it.isNotBlank() }?.let(cache::get)

    /**
     * Loads + blurs the poster for [url]. Idempotent. Subsequent calls
     * with the same URL share the in-flight deferred instead of
     * spawning duplicate work. Returns null on any IO/decode failure.
     */
    suspend fun load(context: Context, url: String): Bitmap? {
        cache.get(url)?.let { return it }
        // computeIfAbsent makes racing callers for the same URL share a single deferred.
        val deferred = inFlight.computeIfAbsent(url) {
            scope.async {
                try {
                    runCatching { fetchAndBlur(context, url) }.getOrNull()
                        ?.also { cache.put(url, it) }
                } finally {
                    // Removed even on failure or cancellation; failures are never cached, so a
                    // later call retries.
                    inFlight.remove(url)
                }
            }
        }
        // Cancelling this await does not cancel the shared load running in scope.
        return deferred.await()
    }

    private suspend fun fetchAndBlur(context: Context, url: String): Bitmap? {
        // Decode at a tiny target size — the eventual blur obliterates
        // any source detail. allowHardware(false) keeps the bitmap
        // software-backed so it can be converted and rescaled below.
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(72, 108)
            .allowHardware(false)
            .build()
        val result = Coil.imageLoader(context).execute(request)
        // A non-success result yields null, which is not cached.
        val drawable = (result as? SuccessResult)?.drawable ?: return null
        val original = drawable.toBitmap(72, 108)

        // Two-step downsample → bilinear-upscale to apply a cheap
        // software blur. End up at 72×108 with smooth gradient edges.
        val w = 12
        val h = 18
        // 12×18 is one sixth of 72×108 on both axes, keeping the 2:3 aspect.
        val tiny = Bitmap.createScaledBitmap(original, w, h, true)
        val blurred = Bitmap.createScaledBitmap(tiny, 72, 108, true)
        // createScaledBitmap can return its input unchanged, so only a distinct intermediate is
        // recycled.
        if (tiny !== original) tiny.recycle()
        return blurred
    }
}
