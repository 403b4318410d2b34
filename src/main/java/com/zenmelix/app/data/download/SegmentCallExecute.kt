package com.zenmelix.app.data.download

import okhttp3.Call
import okhttp3.Response

/** Executes an OkHttp [Call] for a segment range and returns the [Response]. */
internal fun executeSegmentCall(call: Call): Response = call.execute()
