package com.zenmelix.app.data

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

/**
 * Crash reporting via Sentry Android: uncaught exceptions are captured; traces are off and
 * session tracking is disabled, and no screenshots or view hierarchies are attached.
 *
 * Fails soft: a blank DSN skips init, and anything thrown here is swallowed.
 * Disabled === `Sentry.close()`.
 */
object CrashReports {

    private const val SENTRY_DSN = "https://PLACEHOLDER_PUBLIC_KEY@sentry.example/0"

    /** App start: init only if the user hasn't opted out. */
    fun initIfEnabled(context: Context, settings: SettingsStore) {
        // An opted-out user gets no client at start; apply(true) can still start one later.
        if (!settings.sentryEnabled) return
        init(context)
    }

    /** Toggle from Settings. */
    fun apply(context: Context, enabled: Boolean) {
        // Failures from init or close are swallowed, so flipping the Settings toggle never throws.
        runCatching {
            if (enabled) init(context) else Sentry.close()
        }
    }

    private fun init(context: Context) {
        // A blank DSN returns before init, leaving reporting off without error.
        if (SENTRY_DSN.isBlank()) return
        runCatching {
            SentryAndroid.init(context) { options ->
                options.dsn = SENTRY_DSN
                options.isEnableUncaughtExceptionHandler = true
                options.isEnableNdk = false
                options.tracesSampleRate = 0.0
                options.isEnableAutoSessionTracking = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
            }
        }
    }
}
