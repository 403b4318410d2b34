/*
 * Flow collector that keeps only the latest emitted StreamResult in a shared reference,
 * overwriting earlier ones.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamResult
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class LastResultCollector(
    private val lastResult: Ref.ObjectRef<StreamResult?>,
) : FlowCollector<StreamResult> {
    override suspend fun emit(value: StreamResult) {
        lastResult.element = value
    }
}
