package com.zenmelix.app.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fire-and-forget warm hints to the PlavioHD door (`{base}/warm/{type}/{imdbId}.json`), so its
 * sources cache is filled before the user opens a title. Each search query and each target is
 * warmed at most once per session (see [WarmLedger]); failures are ignored.
 */
object PlavioWarm {
    private val queries = WarmLedger()
    private val targets = WarmLedger()

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /** True the first time [queryKey] is seen; later calls for the same key return false. */
    fun claimQuery(queryKey: String): Boolean = queries.markIfNew(queryKey)

    suspend fun warm(baseUrl: String, target: WarmSupport.WarmTarget) {
        if (!targets.markIfNew(target)) return
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(WarmSupport.warmUrl(baseUrl, target))
                    .header("User-Agent", "Plavio/0.14.12")
                    .build()
                client.newCall(request).execute().close()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Best-effort: a failed hint only means a colder cache.
            }
        }
    }
}
