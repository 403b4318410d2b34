/*
 * Outcome of resolving a stream: a playable URL, not cached, or an error with an authentication
 * flag.
 */
package com.zenmelix.app.data.debrid

sealed class DebridResolveResult {
    data class Resolved(val url: String) : DebridResolveResult()
    data object NotCached : DebridResolveResult()
    data class Error(val message: String, val isAuthError: Boolean = false) : DebridResolveResult()
}
