/*
 * Stream properties for telemetry; only bitrate changes, following downstream format switches.
 */
package com.calbera.mvmonitor

data class Stream(
    val videoMode: VideoMode,
    val streamType: StreamType,
    val initializationTime: Int,
    val feature: CameraFeature,
    val height: Int,
    val connectionType: String
) {
    var bitrate: Int? = 0
}
