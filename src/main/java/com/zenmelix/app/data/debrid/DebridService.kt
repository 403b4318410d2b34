package com.zenmelix.app.data.debrid

import com.zenmelix.app.data.SourceDiagnostics
import com.zenmelix.app.data.StreamItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestrates debrid resolution across the configured providers. For a
 * batch of [StreamItem]s it derives each item's hash and asks each provider
 * in precedence order; the first playable result wins.
 *
 * A result is delivered only once it has passed the playability check (see
 * [resolveAll]), so a tag always appears on the item actually handed to
 * the player — never on raw provider cache state alone.
 *
 * [create] builds the active provider list from settings; an inactive
 * service (no providers / toggle off) is a no-op everywhere.
 */
class DebridService internal constructor(
    internal val providers: List<Provider>
) {
    /** A provider reduced to a tag and a player-URL resolver. The bound
     *  [resolve] returns a detailed [DebridResolveResult] so a failed
     *  resolution can be filed under the right diagnostics status. */
    internal class Provider(
        val tag: String,
        val diagnosticsName: String,
        val resolve: suspend (hash: String, fileIdx: Int?, filePath: String?) -> DebridResolveResult
    )

    fun isActive(): Boolean = providers.isNotEmpty()

    fun getProviderTags(): List<String> = providers.map { it.tag }

    /**
     * Resolves every debrid-eligible item in [pending] and delivers results
     * accepted by [isPlayable] through [applyResolved]. Items are resolved
     * concurrently (up to [MAX_PARALLEL_RESOLVES], each bounded by
     * [PER_STREAM_TIMEOUT_MS]); each stream is delivered as soon as it
     * resolves, so the list fills in progressively rather than blocking on
     * the whole batch.
     *
     * [applyResolved] receives the item, its hash, the winning provider's
     * tag and the resolved URL.
     */
    suspend fun resolveAll(
        pending: List<StreamItem>,
        isPlayable: (url: String) -> Boolean,
        applyResolved: suspend (stream: StreamItem, hash: String, tag: String, url: String) -> Unit
    ) {
        if (!isActive() || pending.isEmpty()) return
        val gate = Semaphore(MAX_PARALLEL_RESOLVES)
        // coroutineScope returns only after every launched resolve and delivery has finished.
        coroutineScope {
            for (item in pending) {
                launch {
                    val hash = DebridSupport.hashFor(item) ?: return@launch
                    var resolved: Pair<String, String>? = null
                    // The permit is taken before the timeout starts, so time spent queued behind
                    // other streams never counts against the 45 s budget. Items with no hash
                    // return above and never take a permit.
                    gate.withPermit {
                        withTimeoutOrNull(PER_STREAM_TIMEOUT_MS) {
                            for (provider in providers) {
                                val url = resolveWithDiagnostics(provider, hash, item)
                                // A URL rejected by isPlayable doesn't end the walk, so the next
                                // provider is tried. Its resolve has already been filed as
                                // "succeeded".
                                if (url != null && isPlayable(url)) {
                                    resolved = provider.tag to url
                                    // Leaves the provider loop, so lower-precedence providers are
                                    // never called once one wins.
                                    return@withTimeoutOrNull
                                }
                            }
                        }
                    }
                    // Stays null when every provider missed, errored or was rejected, or when the
                    // timeout fired.
                    val (tag, url) = resolved ?: return@launch
                    // This runs after the permit is released, so a slow callback doesn't hold a
                    // slot. Deliveries arrive in completion order, not list order. An exception
                    // thrown here cancels the sibling resolves in the enclosing coroutineScope.
                    applyResolved(item, hash, tag, url)
                }
            }
        }
    }

    /**
     * Calls [provider]'s resolve, timing it and filing the duration plus the
     * right diagnostics status, then returns its URL. A cancellation is
     * rethrown so structured concurrency still tears the resolve down; any
     * other failure is recorded as "failed" rather than propagating (so one
     * provider's exception can't abort the others running in parallel), and
     * a miss / non-resolved result returns null so the next provider in the
     * chain is tried.
     */
    private suspend fun resolveWithDiagnostics(
        provider: Provider, hash: String, stream: StreamItem
    ): String? {
        val startedAt = System.nanoTime()
        return try {
            when (val result = provider.resolve(hash, stream.fileIdx, stream.filePath)) {
                is DebridResolveResult.Resolved -> {
                    record(provider, startedAt, "succeeded")
                    result.url
                }
                is DebridResolveResult.NotCached -> {
                    record(provider, startedAt, "no_results")
                    null
                }
                is DebridResolveResult.Error -> {
                    record(
                        provider, startedAt,
                        if (result.isAuthError) "authentication_needed"
                        else "failed"
                    )
                    null
                }
            }
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Exception catch, since CancellationException is an
            // Exception. The timeout above also cancels this way, and rethrowing lets
            // withTimeoutOrNull end the walk instead of it being logged as "failed".
            throw e
        } catch (e: Exception) {
            record(provider, startedAt, "failed")
            null
        }
    }

    private fun record(provider: Provider, startedAt: Long, status: String) {
        // Integer division truncates, so 1_999_999 ns records as 1 ms. nanoTime is used because it
        // is monotonic and unaffected by wall-clock changes.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        SourceDiagnostics.record(provider.diagnosticsName, status, elapsedMs)
    }

    companion object {
        const val TAG_TORBOX = "⚡ TorBox"
        const val TAG_REAL_DEBRID = "⚡ RD"
        const val TAG_PREMIUMIZE = "⚡ Premiumize"
        const val TAG_ALLDEBRID = "⚡ AllDebrid"
        const val TAG_DEBRID_LINK = "⚡ Debrid-Link"
        const val TAG_OFFCLOUD = "⚡ Offcloud"

        /** Per-stream ceiling on the whole precedence walk, so one failing
         *  provider can't stall a tile. */
        const val PER_STREAM_TIMEOUT_MS = 45_000L
        /** Streams resolved concurrently. */
        const val MAX_PARALLEL_RESOLVES = 3

        /**
         * Builds the active provider chain from the token settings, in
         * precedence order. Any provider with a blank token — and the
         * whole chain when [enabled] is false — is simply omitted.
         */
        fun create(
            torboxApiKey: String?,
            realDebridApiKey: String?,
            premiumizeApiKey: String?,
            allDebridApiKey: String?,
            debridLinkApiKey: String?,
            offcloudApiKey: String?,
            enabled: Boolean
        ): DebridService {
            // An empty list makes isActive false, so resolveAll returns at once.
            if (!enabled) return DebridService(emptyList())

            // The insertion order below is the precedence order walked in resolveAll.
            val providers = buildList {
                if (!torboxApiKey.isNullOrBlank()) {
                    val api = TorBoxApi(torboxApiKey)
                    add(Provider(TAG_TORBOX, "TorBox") { hash, fileIdx, filePath ->
                        api.resolveCachedDetailed(hash, fileIdx, filePath)
                    })
                }
                if (!realDebridApiKey.isNullOrBlank()) {
                    val api = RealDebridApi(realDebridApiKey)
                    add(Provider(TAG_REAL_DEBRID, "RealDebrid") { hash, fileIdx, filePath ->
                        val url = api.resolveCachedToHttp(hash, fileIdx, filePath)
                        if (url != null) DebridResolveResult.Resolved(url) else DebridResolveResult.NotCached
                    })
                }
                if (!premiumizeApiKey.isNullOrBlank()) {
                    val api = PremiumizeApi(premiumizeApiKey)
                    add(Provider(TAG_PREMIUMIZE, "Premiumize") { hash, fileIdx, filePath ->
                        api.resolveCachedDetailed(hash, fileIdx, filePath)
                    })
                }
                if (!allDebridApiKey.isNullOrBlank()) {
                    val api = AllDebridApi(allDebridApiKey)
                    add(Provider(TAG_ALLDEBRID, "AllDebrid") { hash, fileIdx, filePath ->
                        api.resolveCachedDetailed(hash, fileIdx, filePath)
                    })
                }
                if (!debridLinkApiKey.isNullOrBlank()) {
                    val api = DebridLinkApi(debridLinkApiKey)
                    add(Provider(TAG_DEBRID_LINK, "DebridLink") { hash, fileIdx, filePath ->
                        api.resolveCachedDetailed(hash, fileIdx, filePath)
                    })
                }
                if (!offcloudApiKey.isNullOrBlank()) {
                    val api = OffcloudApi(offcloudApiKey)
                    add(Provider(TAG_OFFCLOUD, "Offcloud") { hash, fileIdx, filePath ->
                        api.resolveCachedDetailed(hash, fileIdx, filePath)
                    })
                }
            }
            return DebridService(providers)
        }
    }
}
