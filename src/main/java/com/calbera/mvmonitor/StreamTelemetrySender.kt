/*
 * Serialises client, app and events into one JSON body with a new Gson per call, then enqueues the
 * POST. The function returns before any response arrives, and onSent runs on OkHttp's callback
 * thread. The host is chosen by shardId and the path by eid.
 */
package com.calbera.mvmonitor

import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Posts one StreamTelemetry report as JSON to
 * `https://n<shardId>.renmetro.com/api/v1/networks/<eid>/video/stream_telemetry`
 * through the app's shared OkHttp client. onSent runs only after a successful response, so the
 * caller keeps its events for the next report when sending fails.
 */
fun sendStreamTelemetry(
  shardId: Int?,
  eid: String,
  client: Client,
  clientApp: ClientApp,
  events: Array<TelemetryEvent>,
  onSent: () -> Unit
) {
  val body = Gson().toJson(StreamTelemetry(client, clientApp, events))
  val request = Request.Builder()
    .url("https://n$shardId.renmetro.com/api/v1/networks/$eid/video/stream_telemetry")
    .post(body.toRequestBody("application/json".toMediaType()))
    .build()
  OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(object : Callback {
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
      // use closes the response whether or not the status is successful.
      response.use { if (it.isSuccessful) onSent() }
    }
  })
}
