package com.zenmelix.app.data

import com.zenmelix.app.data.db.MetaCacheEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StreamRepository {
    companion object

    /**
     * The stream lookup asks the channel's own addon first and keeps header variants apart.
     */
    fun liveStreamResultsFlow(channel: TvChannelRef): Flow<StreamResult> = streamResultsFlow(
        type = channel.type,
        videoId = channel.metaId,
        preferredAddonId = channel.addonId,
        preserveHeaderVariants = true
    )

    /**
     * JSONObject.put and JSONArray.put throw JSONException on values they reject, and this is
     * passed on to the caller.
     */
    @Throws(JSONException::class)
    private fun encodeMetaCacheRow(
        type: String,
        id: String,
        detail: MetaDetail,
        servedByAddonId: String,
    ): MetaCacheEntry {
        val videosJson = JSONArray().apply {
            detail.videos.forEach { video ->
                put(
                    JSONObject().apply {
                        put("id", video.id)
                        put("title", video.title)
                        put("season", video.season)
                        put("episode", video.episode)
                        // Nulls are written as JSONObject.NULL so the key stays present; decode
                        // reads missing keys and JSON null the same way.
                        put("overview", video.overview ?: JSONObject.NULL)
                        put("thumbnail", video.thumbnail ?: JSONObject.NULL)
                        put("released", video.released ?: JSONObject.NULL)
                    }
                )
            }
        }
        val extraJson = JSONObject().apply {
            put("description", detail.description ?: JSONObject.NULL)
            put("releaseInfo", detail.releaseInfo ?: JSONObject.NULL)
            put("genres", JSONArray(detail.genres))
            put("cast", JSONArray().apply {
                detail.cast.forEach { castMember: CastMember ->
                    put(JSONObject().apply {
                        put("id", castMember.id)
                        put("name", castMember.name)
                        put("photo", castMember.photo ?: JSONObject.NULL)
                        put("knownFor", castMember.knownFor ?: JSONObject.NULL)
                        put("character", castMember.character ?: JSONObject.NULL)
                    })
                }
            })
            put("trailerStreams", JSONArray().apply {
                detail.trailerStreams.forEach { stream ->
                    put(JSONObject().apply {
                        put("title", stream.title)
                        put("ytId", stream.ytId)
                    })
                }
            })
            put("runtime", detail.runtime ?: JSONObject.NULL)
            put("status", detail.status ?: JSONObject.NULL)
            put("certification", detail.certification ?: JSONObject.NULL)
            put("country", detail.country ?: JSONObject.NULL)
            put("network", detail.network ?: JSONObject.NULL)
            put("production", detail.production ?: JSONObject.NULL)
            put("imdbId", detail.imdbId ?: JSONObject.NULL)
            put("defaultVideoId", detail.defaultVideoId ?: JSONObject.NULL)
        }

        return MetaCacheEntry(
            type = type,
            metaId = id,
            name = detail.name,
            poster = detail.poster,
            background = detail.background,
            logo = detail.logo,
            imdbRating = detail.imdbRating,
            videosJson = videosJson.toString(),
            extraJson = extraJson.toString(),
            fetchedAt = System.currentTimeMillis(),
            servedByAddonId = servedByAddonId
        )
    }


    /**
     * Any malformed JSON, a non-object array element or a video without "id" makes the whole row
     * decode to null rather than a partial detail.
     */
    internal fun decodeMetaCacheRow(row: MetaCacheEntry): MetaDetail? {
        return runCatching {
            val videos = JSONArray(row.videosJson).let { array ->
                buildList {
                    for (i in 0 until array.length()) {
                        val videoJson = array.getJSONObject(i)
                        add(
                            Video(
                                id = videoJson.getString("id"),
                                title = videoJson.optString("title"),
                                season = videoJson.optInt("season"),
                                episode = videoJson.optInt("episode"),
                                overview = videoJson.optString("overview").takeIf { !videoJson.isNull("overview") },
                                thumbnail = videoJson.optString("thumbnail").takeIf { !videoJson.isNull("thumbnail") },
                                released = videoJson.optString("released").takeIf { !videoJson.isNull("released") }
                            )
                        )
                    }
                }
            }
            // A row with no extraJson still decodes, with empty genres, cast and trailers and null
            // text fields.
            val extra = row.extraJson?.let(::JSONObject)
            val extraGenres = buildList {
                val genreArray = extra?.optJSONArray("genres")
                if (genreArray != null) {
                    for (i in 0 until genreArray.length()) {
                        add(genreArray.getString(i))
                    }
                }
            }
            val extraCast = buildList {
                val castArray = extra?.optJSONArray("cast")
                if (castArray != null) {
                    for (i in 0 until castArray.length()) {
                        val item = castArray.getJSONObject(i)
                        add(
                            CastMember(
                                id = item.optInt("id"),
                                name = item.optString("name"),
                                photo = item.optString("photo").takeIf { !item.isNull("photo") },
                                knownFor = item.optString("knownFor").takeIf { !item.isNull("knownFor") },
                                character = item.optString("character").takeIf { !item.isNull("character") }
                            )
                        )
                    }
                }
            }
            val extraTrailerStreams = buildList {
                val trailerArray = extra?.optJSONArray("trailerStreams")
                if (trailerArray != null) {
                    for (i in 0 until trailerArray.length()) {
                        val item = trailerArray.getJSONObject(i)
                        add(
                            TrailerStream(
                                title = item.optString("title"),
                                ytId = item.optString("ytId")
                            )
                        )
                    }
                }
            }

            MetaDetail(
                id = row.metaId,
                type = row.type,
                name = row.name,
                poster = row.poster,
                background = row.background,
                logo = row.logo,
                description = extra?.optStringOrNull("description"),
                releaseInfo = extra?.optStringOrNull("releaseInfo"),
                imdbRating = row.imdbRating,
                genres = extraGenres,
                videos = videos,
                trailerStreams = extraTrailerStreams,
                cast = extraCast,
                runtime = extra?.optStringOrNull("runtime"),
                status = extra?.optStringOrNull("status"),
                certification = extra?.optStringOrNull("certification"),
                country = extra?.optStringOrNull("country"),
                network = extra?.optStringOrNull("network"),
                production = extra?.optStringOrNull("production"),
                imdbId = extra?.optStringOrNull("imdbId"),
                defaultVideoId = extra?.optStringOrNull("defaultVideoId")
            )
        }.getOrNull()
    }

    // Missing and JSON null values both map to null.
    private fun JSONObject.optStringOrNull(key: String): String? =
        takeUnless { isNull(key) }?.optString(key)

    /**
     * The lookup runs on the IO dispatcher; the result is null when there is no detail or it has
     * no logo.
     */
    suspend fun resolveLogoUrl(
        addonId: String,
        type: String,
        metaId: String
    ): String? = withContext(Dispatchers.IO) {
        getMetaDetail(addonId, type, metaId)?.logo
    }

    /**
     * Same as resolveLogoUrl, but returns the poster.
     */
    suspend fun resolvePosterUrl(
        addonId: String,
        type: String,
        metaId: String
    ): String? = withContext(Dispatchers.IO) {
        getMetaDetail(addonId, type, metaId)?.poster
    }

}
