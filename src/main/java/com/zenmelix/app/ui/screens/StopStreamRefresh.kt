package com.zenmelix.app.ui.screens

import java.util.concurrent.CancellationException

/**
 * Cancellation thrown to end a source refresh once it has settled.
 */
internal class StopStreamRefresh : CancellationException("source refresh settled")
