/*
 * Playback mode of a stream, held as the nullable type in StreamProperties.
 */
package com.calbera.mvmonitor

enum class VideoMode {
    live,
    stored,
    liveBuffer
}
