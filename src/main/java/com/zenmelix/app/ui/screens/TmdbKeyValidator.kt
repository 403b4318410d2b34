package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.KeyValidation

/** Checks a TMDB key through [KeyValidation]. */
class TmdbKeyValidator {
    /**
     * Suspends, so call it from a coroutine. The nullable result comes back unchanged from
     * KeyValidation.
     */
    suspend operator fun invoke(key: String): String? = KeyValidation.tmdb(key)
}
