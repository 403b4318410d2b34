package com.zenmelix.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure playback-feedback helpers: attempt tracking, failure classification, daily token rotation
 * and payload building. No Android dependencies, so everything can be driven from plain JUnit.
 */
object FeedbackSupport {

    /**
     * These are the failClass wire values. classify and Tracker emit the same strings as literals,
     * so both must change together.
     */
    const val CANCELLED = "cancelled"
    const val DECODE_LOCAL = "decode_local"
    const val HOST_DEAD = "host_dead"
    const val HTTP_403 = "http_403"
    const val HTTP_404 = "http_404"
    const val HTTP_410 = "http_410"
    const val HTTP_5XX = "http_5xx"
    const val NETWORK_TIMEOUT = "network_timeout"
    const val NO_CONNECTIVITY = "no_connectivity"
    const val OTHER = "other"

    /** Identity of one (title, source, url) attempt. */
    data class AttemptIdentity(val titleId: String, val source: String, val url: String)

    /** Coarse error family the platform layer flattens its playback error into before calling [classify]. */
    enum class ErrorFamily {
        BAD_HTTP_STATUS,
        FILE_NOT_FOUND,
        NETWORK_CONNECTION_FAILED,
        NETWORK_TIMEOUT,
        /** Local decoder / audio-track / parsing failures are classified as `decode_local`. */
        DECODER,
        AUDIO_TRACK,
        PARSING,
        OTHER,
    }

    /** Cause kinds found in the error's cause chain that matter to the classifier. */
    enum class CauseKind { TIMEOUT, DNS, CONNECT, SSL }

    /**
     * Input the classifier consumes. [connectivityProven] is true when the network is known to be
     * reachable; it turns a DNS/CONNECT failure into `host_dead` instead of `no_connectivity`.
     */
    data class ErrorFacts(
        val family: ErrorFamily,
        val httpStatus: Int?,
        val causeKinds: Set<CauseKind>,
        val connectivityProven: Boolean,
    )

    /** Error facts as reported by the platform layer, before the connectivity signal is added. */
    data class RawError(
        val family: ErrorFamily,
        val httpStatus: Int?,
        val causeKinds: Set<CauseKind>,
    )

    /**
     * Classify a failure:
     *   - HTTP 403/404/410 → specific class; 5xx → `http_5xx`; any other status → `other`.
     *   - File not found → `http_404`.
     *   - Decoder, audio-track or parsing errors → `decode_local`.
     *   - Network timeout, or a [CauseKind.TIMEOUT] cause → `network_timeout`.
     *   - Connection failure with a DNS/CONNECT cause → `host_dead` if connectivity is proven,
     *     otherwise `no_connectivity`; without such a cause → `other` if connectivity is proven,
     *     otherwise `no_connectivity`.
     *   - Everything else → `other`.
     */
    fun classify(facts: ErrorFacts): String = when (facts.family) {
        ErrorFamily.BAD_HTTP_STATUS -> when {
            facts.httpStatus == 403 -> "http_403"
            facts.httpStatus == 404 -> "http_404"
            facts.httpStatus == 410 -> "http_410"
            facts.httpStatus != null && facts.httpStatus in 500..599 -> "http_5xx"
            else -> "other"
        }
        ErrorFamily.FILE_NOT_FOUND -> "http_404"
        ErrorFamily.DECODER,
        ErrorFamily.AUDIO_TRACK,
        ErrorFamily.PARSING -> "decode_local"
        ErrorFamily.NETWORK_TIMEOUT -> "network_timeout"
        ErrorFamily.NETWORK_CONNECTION_FAILED -> {
            when {
                // A timeout in the cause chain wins over DNS or CONNECT causes.
                facts.causeKinds.contains(CauseKind.TIMEOUT) -> "network_timeout"
                facts.causeKinds.contains(CauseKind.DNS) ||
                    facts.causeKinds.contains(CauseKind.CONNECT) ->
                    if (facts.connectivityProven) "host_dead" else "no_connectivity"
                else -> if (facts.connectivityProven) "other" else "no_connectivity"
            }
        }
        /**
         * An unrecognised family is still a timeout when its cause chain holds one.
         */
        ErrorFamily.OTHER ->
            if (facts.causeKinds.contains(CauseKind.TIMEOUT)) "network_timeout" else "other"
    }

    /** Terminal outcome of an attempt, serialized with [payloadJson]. */
    data class Outcome(
        val identity: AttemptIdentity,
        val played: Boolean,
        val failClass: String?,
        val playedSecs: Int?,
    )

    /**
     * Feedback attempt state machine driven by playback ticks, ended, error and screen-exit
     * inputs. Emits at most one played and at most one failed [Outcome] per attempt via [sink].
     *
     * A stall failover must be marked via [markStallFailover] before [beginAttempt] is called for
     * the recovery attempt, so the previous attempt is settled as a stall rather than a cancel.
     */
    class Tracker(
        private val playedThresholdMs: Long = 10_000L,
        private val midPlaybackDeathSecs: Int = 30,
        private val shortContentPlayedSecs: Int = 3,
        private val maxTickDeltaMs: Long = 2_000L,
    ) {
        /** Per-attempt state. `playedMs` accumulates time spent playing. */
        private class Attempt(val identity: AttemptIdentity) {
            var playedMs: Long = 0
            var sustainedMs: Long = 0
            var playedSent: Boolean = false
            var endedClean: Boolean = false
            var failedSent: Boolean = false
            var lastTickMs: Long? = null
            /**
             * Whole seconds truncated, so 9_999 ms gives 9.
             */
            val playedSecs: Int get() = (playedMs / 1000).toInt()
        }

        private var current: Attempt? = null
        private var stallFailoverMarked: Boolean = false

        /**
         * Set once the network has been proven reachable from outside the tracker. Lets
         * DNS/CONNECT errors classify as `host_dead` instead of `no_connectivity`. Never cleared.
         */
        private var networkProvenExternally: Boolean = false

        /** Did the session (not just this attempt) ever observe a playing tick? */
        private var sessionAnyPlaying: Boolean = false

        /**
         * Outcomes are delivered synchronously. With no sink set they are dropped, but the sent
         * flags are still set.
         */
        var sink: ((Outcome) -> Unit)? = null

        /** Mark the network as proven reachable. Sticky — see [networkProvenExternally]. */
        fun markNetworkProven() {
            networkProvenExternally = true
        }

        /** Arm the stall-failover bit for the next [beginAttempt]; consumed there. */
        fun markStallFailover() { stallFailoverMarked = true }

        /**
         * Open a new attempt, settling the previous one first. The [markStallFailover] bit is
         * consumed here and applied to the settlement of the previous attempt.
         */
        fun beginAttempt(identity: AttemptIdentity?) {
            // The bit is cleared before settling, so it applies to exactly one settlement even
            // when no attempt is open.
            val wasFailover = stallFailoverMarked.also { stallFailoverMarked = false }
            settleCurrent(wasStallFailover = wasFailover)
            // A null identity leaves no open attempt, so later ticks and errors are ignored until
            // the next beginAttempt.
            current = if (identity != null) Attempt(identity) else null
        }

        /** Screen exit: settle the open attempt as cancelled. */
        fun onScreenExit() {
            settleCurrent(wasStallFailover = false)
            current = null
        }

        /**
         * Playback tick. A non-playing tick resets the sustained-play time; tick deltas are
         * clamped to `0..maxTickDeltaMs`.
         */
        fun onTick(isPlaying: Boolean, ended: Boolean, nowMs: Long) {
            val a = current ?: return
            // The ending tick neither records a timestamp nor adds playing time.
            if (ended) { onEnded(a); return }
            val prev = a.lastTickMs
            a.lastTickMs = nowMs
            if (!isPlaying) {
                // A pause resets only the sustained run. playedMs keeps what was already
                // accumulated.
                a.sustainedMs = 0
                return
            }
            sessionAnyPlaying = true
            // A missing previous tick adds nothing, and gaps are clamped, so ticks at 1000 and
            // 6000 ms add 2000 ms, and a clock that runs backwards adds 0.
            val delta = if (prev == null) 0L else (nowMs - prev).coerceIn(0, maxTickDeltaMs)
            a.playedMs += delta
            a.sustainedMs += delta
            // The threshold is checked against uninterrupted playing time, not total time. Two 6 s
            // runs split by a pause never reach 10 s.
            if (!a.playedSent && a.sustainedMs >= playedThresholdMs) {
                a.playedSent = true
                emit(Outcome(a.identity, played = true, failClass = null, playedSecs = a.playedSecs))
            }
        }

        private fun onEnded(a: Attempt) {
            // Repeated ended ticks are ignored.
            if (a.endedClean) return
            a.endedClean = true
            // Short content that ended cleanly after at least shortContentPlayedSecs counts as played.
            if (!a.playedSent && !a.failedSent && a.playedSecs >= shortContentPlayedSecs) {
                a.playedSent = true
                emit(Outcome(a.identity, played = true, failClass = null, playedSecs = a.playedSecs))
            }
        }

        /**
         * A playback error surfaced. Emits a `failed` outcome for the current attempt; does not
         * open a new attempt.
         */
        fun onAttemptError(raw: RawError) {
            val a = current ?: return
            // At most one failed outcome per attempt, and none after a clean end.
            if (a.failedSent || a.endedClean) return
            a.failedSent = true
            // Any playing tick in this session, or playback in this attempt, counts as proof that
            // the network is reachable. A later DNS or CONNECT failure then classifies as
            // host_dead rather than no_connectivity.
            val externallyProven = networkProvenExternally || sessionAnyPlaying || a.playedMs > 0
            val failClass = classify(
                ErrorFacts(
                    family = raw.family,
                    httpStatus = raw.httpStatus,
                    causeKinds = raw.causeKinds,
                    connectivityProven = externallyProven,
                ),
            )
            // playedSecs is omitted when under one second of playback.
            emit(Outcome(a.identity, played = false, failClass = failClass, playedSecs = if (a.playedSecs > 0) a.playedSecs else null))
        }

        private fun settleCurrent(wasStallFailover: Boolean) {
            val a = current ?: return
            // A failed or cleanly ended attempt is closed, so leaving the screen or starting a new
            // attempt emits nothing for it.
            if (a.failedSent || a.endedClean) return
            // An attempt already reported as played only fails if it stalled after long enough playback.
            val crediteFailover = wasStallFailover && a.playedSecs >= midPlaybackDeathSecs
            if (a.playedSent) {
                if (crediteFailover) {
                    a.failedSent = true
                    emit(Outcome(a.identity, played = false, failClass = "network_timeout", playedSecs = a.playedSecs))
                }
                return
            }
            a.failedSent = true
            val failClass = if (wasStallFailover) "network_timeout" else "cancelled"
            emit(Outcome(a.identity, played = false, failClass = failClass, playedSecs = if (a.playedSecs > 0) a.playedSecs else null))
        }

        private fun emit(outcome: Outcome) { sink?.invoke(outcome) }
    }

    /**
     * Daily rotating feedback token: reuse the stored token within the same UTC day, otherwise
     * generate a fresh one.
     */
    data class TokenDecision(val token: String, val epochDay: Long, val changed: Boolean)

    fun tokenFor(
        storedToken: String?,
        storedEpochDay: Long,
        nowMs: Long,
        newToken: () -> String,
    ): TokenDecision {
        /**
         * Day number in UTC, from 86_400_000 ms per day. For example, nowMs 172_800_000 gives day
         * 2.
         */
        val today = nowMs / 86_400_000L
        /**
         * A blank stored token is replaced even on the same day.
         */
        return if (storedToken.isNullOrBlank() || storedEpochDay != today) {
            TokenDecision(newToken(), today, changed = true)
        } else {
            TokenDecision(storedToken, today, changed = false)
        }
    }

    /** Build the JSON payload for one [Outcome]. */
    fun payloadJson(token: String, outcome: Outcome): String = buildJsonObject {
        put("v", 1)
        put("token", token)
        put("titleId", outcome.identity.titleId)
        put("source", outcome.identity.source)
        put("url", outcome.identity.url)
        put("outcome", if (outcome.played) "played" else "failed")
        // failClass appears only on failed outcomes, and a null class is sent as "other".
        if (!outcome.played) put("failClass", outcome.failClass ?: "other")
        // Absent when null rather than written as a JSON null.
        outcome.playedSecs?.let { put("playedSecs", it) }
    }.toString()
}
