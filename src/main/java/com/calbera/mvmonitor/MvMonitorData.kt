/*
 * Carries the client app, camera and stream that a monitor reports against.
 */
package com.calbera.mvmonitor

data class MvMonitorData (
    val clientApp: ClientApp,
    val camera: Camera,
    val stream: Stream,
)
