/*
 * Describes one stream's settings for telemetry; only bitrate is a var, so it can change after
 * construction.
 */
package com.calbera.mvmonitor

data class StreamProperties(
    val streamId: String,
    val type: VideoMode?,
    val transport: StreamType?,
    val feature: CameraFeature,
    var bitrate: Int?,
    val height: Int,
    val connectionType: String,
    val protocol: String = "ExoPlayer",
    val protocolVersion: String = "N/A"
)
