/*
 * Builds the widget's grid tiles from stored playback rows. onDataSetChanged reads every
 * PlaybackState, keeps the unfinished ones, removes duplicates by series key, maps them to CwRow
 * values, then downloads each poster URL it has not tried before. getCount and getViewAt only read
 * the rows list and the posters cache, so they show what the last refresh produced.
 */
package com.zenmelix.app.ui.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.zenmelix.app.PulseApp
import com.zenmelix.app.R
import com.zenmelix.app.data.seriesKeyForPlayback
import com.zenmelix.app.data.db.PlaybackState

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.runBlocking

/**
 * Backs the widget's GridView. For every show the user is actively watching it
 * emits ONE poster tile at their current episode — the newest active item per
 * series, with completed episodes dropped (progress < 98%). Item IDs are
 * positional (indices into [rows]).
 */
class CwWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced as a whole on each refresh and read by getCount and getViewAt, so readers see
     * either the old list or the new one.
     */
    @Volatile private var rows: List<CwRow> = emptyList()
    /**
     * Keyed by poster URL. A failed download stores null, and the containsKey check stops that URL
     * being retried until onDestroy clears the map.
     */
    private val posters = HashMap<String, Bitmap?>()

    override fun onCreate() {}
    override fun onDestroy() { posters.clear() }

    override fun onDataSetChanged() {
        // Any exception while reading the database or mapping rows leaves the grid empty rather
        // than failing the refresh.
        rows = runBlocking {
            runCatching {
                val app = context.applicationContext as PulseApp
                val seen = HashSet<String>()
                // Not-yet-finished items, newest first, one per series, capped.
                val all = app.database.playbackDao().getAll()
                // A row needs some saved position, and an unknown duration counts as unfinished.
                // With a duration of 100000 ms, a position of 97000 is kept (9700000 < 9800000)
                // but 98000 is dropped.
                val active = all.filter {
                    it.positionMs > 0L &&
                        (it.durationMs <= 0L || it.positionMs * 100 < it.durationMs * 98)
                }
                // After the newest-first sort, seen.add returns false for a repeated series key,
                // so only the newest entry per show survives. Rows without a key all pass. The cap
                // of 12 applies after this step.
                val newestPerSeries = active
                    .sortedByDescending { it.updatedAt }
                    .filter { s -> seriesKeyForPlayback(s)?.let { k -> seen.add(k) } ?: true }
                    .take(12)
                // One tile per show; clicking opens that show's page.
                newestPerSeries.map { it.toRow() }
            }.getOrElse { emptyList() }
        }
        rows.forEach { r ->
            val url = r.posterUrl ?: return@forEach
            if (posters.containsKey(url)) return@forEach
            posters[url] = fetchPoster(url)
        }
    }

    private fun com.zenmelix.app.data.db.PlaybackState.toRow(): CwRow {
        val showId = metaId ?: imdbId ?: videoId
        val link = "plavio://title/series/$showId"
        // Season 2, episode 5 with episode title "Pilot" gives "S2 · E5 — Pilot". Blank parts are
        // dropped before joining.
        val epLabel = if (season > 0 && episode > 0) "S$season · E$episode" else ""
        val sub = listOf(epLabel, episodeTitle ?: "").filter { it.isNotBlank() }.joinToString(" — ")
        return CwRow(seriesName?.takeIf { it.isNotBlank() } ?: title, sub, poster, link)
    }

    /**
     * Any connection, read or decode failure returns null. An inSampleSize of 2 halves each bitmap
     * dimension.
     */
    private fun fetchPoster(url: String): Bitmap? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000; instanceFollowRedirects = true
        }
        conn.inputStream.use { `in` ->
            val bytes = `in`.readBytes()
            BitmapFactory.Options().apply { inSampleSize = 2 }
                .let { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
        }
    }.getOrNull()

    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        val r = rows.getOrNull(position)
            ?: return RemoteViews(context.packageName, R.layout.widget_cw_item)
        val views = RemoteViews(context.packageName, R.layout.widget_cw_item)
        views.setTextViewText(R.id.widget_item_title, r.title)
        views.setTextViewText(R.id.widget_item_sub, r.subtitle)
        r.posterUrl?.let { posters[it]?.let { bmp -> views.setImageViewBitmap(R.id.widget_item_poster, bmp) } }
        // Only the deep-link URI is set here. It is merged into the template PendingIntent that
        // CwWidgetProvider sets on the grid.
        views.setOnClickFillInIntent(R.id.widget_item_poster, Intent().apply { data = Uri.parse(r.link) })
        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false

    private data class CwRow(val title: String, val subtitle: String, val posterUrl: String?, val link: String)
}
