/*
 * One camera stream event with its outcome and timing; failureReason, code and the error fields
 * default to null.
 */
package com.calbera.mvmonitor

/**
 * duration is stored on its own, and nothing here checks it against endTime minus startTime.
 */
data class TelemetryEvent(
    val camera: CameraInfo,
    val streamProperties: StreamProperties,
    val streamingPerformance: StreamingPerformance?,
    val eventType: EventType,
    val success: Boolean,
    val failureReason: FailureReason? = null,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val code: Int? = null,
    val errorType: String? = null,
    val message: String? = null,
    val stackTrace: Array<String>? = null
)
