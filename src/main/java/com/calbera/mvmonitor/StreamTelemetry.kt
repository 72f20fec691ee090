/*
 * Report bundling client, app and events; clientReportTime defaults to the system clock at
 * construction.
 */
package com.calbera.mvmonitor

data class StreamTelemetry(
    val client: Client,
    val clientApp: ClientApp,
    val telemetryEvents: Array<TelemetryEvent>,
    val clientReportTime: Long = System.currentTimeMillis()
)
