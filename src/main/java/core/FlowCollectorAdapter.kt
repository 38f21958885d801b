package core

import kotlinx.coroutines.flow.FlowCollector

/** Hands each value of a flow on to the collector that it wraps. */
class FlowCollectorAdapter(
    private val collector: FlowCollector<Any?>,
    val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value)
}
