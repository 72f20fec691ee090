/*
 * Playback quality for one stream; nothing checks bufferingEventCount against the optional
 * bufferingEvents array.
 */
package com.calbera.mvmonitor

data class StreamingPerformance(
    val smoothness: Double,
    val bufferingEventCount: Int,
    val bufferingEvents: Array<BufferingEvent>?,
    val latency: Latency?
)
