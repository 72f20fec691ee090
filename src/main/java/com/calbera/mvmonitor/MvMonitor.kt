/*
 * Turns player callbacks into initialization, streaming, buffering and error events, queues them
 * in events, and sends them periodically. Player listeners open and close intervals by setting the
 * start-time fields. The slice timer cuts open stream and buffering intervals every eventInterval,
 * the report timer sends a snapshot of the queue, and a main-thread handler samples live offsets
 * into latencies. Events are recorded only after monitorStream has supplied a stream id along with
 * camera and stream data. Sent events leave the queue only when the send callback runs, so a
 * skipped send keeps them for the next report.
 */
package com.calbera.mvmonitor

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaLoadData
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.fixedRateTimer

const val eventInterval = 30 * 1000L // 30 seconds
/**
 * Period, in milliseconds, of the report timer that sends the pending queue.
 */
const val reportInterval = 301000L
const val initializationTimeout = 10 * 1000L // 10 seconds
const val latencyInterval: Long = 3000 // 3 seconds

/**
 * Tracks initialization, streaming, buffering and error telemetry for one player. Slice and report
 * timers run on their own threads; latency sampling runs on the main thread. Each entry point from
 * those threads, the player and the report's response holds the monitor's lock.
 */
class MvMonitor(exoPlayer: ExoPlayer) : Player.Listener, AnalyticsListener {

    private val client = Client("Android", Build.VERSION.SDK_INT.toString())
    private var player: ExoPlayer?

    private var stream: Stream? = null
    private var camera: Camera? = null
    private var clientApp: ClientApp? = null
    /**
     * Set only by monitorStream and required by getStreamProperties, so no event is recorded
     * before the first monitorStream call.
     */
    private var streamId: String? = null
    /**
     * Live offsets in milliseconds sampled during the current stream interval; summarised into one
     * Latency and reset with each stream event.
     */
    private var latencies: MutableList<Int> = mutableListOf()

    private var initStartTime: Long? = null
    private var streamStartTime: Long? = null
    /**
     * Non-null while a buffering interval is open; onIsPlayingChanged checks it to keep the stream
     * event open through buffering.
     */
    private var bufferStartTime: Long? = null
    private var bufferingEvents = arrayListOf<BufferingEvent>()

    private var events = arrayListOf<TelemetryEvent>()

    private var eventSliceTimer: Timer? = null
    private var eventReportTimer: Timer? = null
    private var latencySamplingHandler: Handler? = null

    init {
        player = exoPlayer
        exoPlayer.addListener(this)
        player?.addAnalyticsListener(this)
        // Listeners are registered before the timers start, and both timers fire at once because
        // their initial delay is zero.
        setupTimers()
    }

    @Synchronized
    fun setData(mvMonitorData: MvMonitorData) {
        stream = mvMonitorData.stream
        camera = mvMonitorData.camera
        clientApp = mvMonitorData.clientApp
    }

    @Synchronized
    fun monitorStream(mvMonitorData: MvMonitorData) {
        // Switching streams first closes the previous stream's open intervals, so they are
        // recorded under the old stream id and camera.
        if (streamId != null) {
            endOngoingEvents(false)
        }

        stream = mvMonitorData.stream
        camera = mvMonitorData.camera
        clientApp = mvMonitorData.clientApp
        // Backdates the start by the time already spent initializing: with initializationTime 2000
        // and a clock reading of T, initStartTime becomes T - 2000.
        initStartTime = (System.currentTimeMillis() - mvMonitorData.stream.initializationTime)
        streamStartTime = null
        streamId = UUID.randomUUID().toString()
    }

    @Synchronized
    internal fun clearEvents(sent: Array<TelemetryEvent>) {
        // Events recorded while the report was on its way stay for the next one.
        events.removeAll(sent.toSet())
    }

    private fun setupTimers() {
        // Cancelling first keeps a repeated call from leaving earlier timers or callbacks running.
        cancelTimers()
        eventSliceTimer =
            fixedRateTimer(name = "slice", initialDelay = 0, period = eventInterval) { endOngoingEvents(true) }
        eventReportTimer =
            fixedRateTimer(name = "report", initialDelay = 0, period = reportInterval) { dispatchPendingEvents(false) }

        latencySamplingHandler = Handler(Looper.getMainLooper())
        // The runnable reposts itself, so sampling repeats every latencyInterval on the main
        // looper until cancelTimers removes its callbacks.
        latencySamplingHandler?.postDelayed(object : Runnable {
            override fun run() {
                recordLatency()
                latencySamplingHandler?.postDelayed(this, latencyInterval)
            }
        }, latencyInterval)
    }

    private fun cancelTimers() {
        eventReportTimer?.cancel()
        eventSliceTimer?.cancel()
        latencySamplingHandler?.removeCallbacksAndMessages(null)
    }

    @Synchronized
    private fun dispatchPendingEvents(viewRemoved: Boolean = true) {
        // Release passes true to close every open interval before sending; the report timer passes
        // false and sends only completed events.
        if (viewRemoved) {
            endOngoingEvents(false)
        }

        if (events.isEmpty()) {
            return
        }

        val eid = camera?.networkEid
        val captureClientApp = clientApp

        // Without an eid or a client app nothing is sent, and the events stay queued.
        if (eid != null && captureClientApp != null) {
            // A snapshot, so that clearEvents later removes only what this report carried.
            val sent = events.toTypedArray()
            sendStreamTelemetry(camera?.shardId, eid, client, captureClientApp, sent) {
                clearEvents(sent)
            }
        }
    }

    @Synchronized
    private fun recordLatency() {
        val captureStream = stream ?: return
        val capturePlayer = player ?: return

        // Only live playback has a live offset; TIME_UNSET means the player cannot compute one.
        if (!capturePlayer.isPlaying || captureStream.videoMode != VideoMode.live) return
        val liveOffset = capturePlayer.currentLiveOffset
        if (liveOffset == C.TIME_UNSET) return

        latencies.add(liveOffset.toInt())
    }

    @Synchronized
    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        // Can become null when the format has no bitrate; each event built afterwards picks up the
        // latest value.
        stream?.bitrate = mediaLoadData.trackFormat?.bitrate
    }

    @Synchronized
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering before the stream interval has started belongs to initialization, so
                // it opens no buffering interval.
                streamStartTime?.let {
                    bufferStartTime = System.currentTimeMillis()
                }
            }

            Player.STATE_READY -> {
                endOngoingBufferingEvent(false)
            }
        }
    }

    private fun getSmoothness(endTime: Long): Double {
        streamStartTime?.let {
            val duration = (endTime - it).toDouble()
            var bufferingTimeTotal: Long = 0
            bufferingEvents.forEach { event -> bufferingTimeTotal += event.duration }
            // The fraction of the interval not spent buffering: 30000 ms with 3000 ms of buffering
            // gives 0.9. endOngoingStreamEvent returns before reaching this for a zero-length
            // interval.
            return (duration - bufferingTimeTotal) / duration
        }
        return 1.0
    }

    @Synchronized
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // Playback starting ends initialization, counted as completed only if it took less
            // than initializationTimeout.
            endOngoingInitEvent()

            // Only the first transition to playing starts the stream interval; later resumes keep
            // the existing start.
            streamStartTime?.let {
                return
            }
            streamStartTime = System.currentTimeMillis()
        } else {
            streamStartTime?.let {
                // A stop while buffering leaves the stream interval open, so the buffering time
                // lowers smoothness instead of splitting the event.
                bufferStartTime?.let {
                    return
                }
                endOngoingStreamEvent(false)
            }
        }
    }

    @Synchronized
    override fun onPlayerError(error: PlaybackException) {
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (cameraInfo != null && streamProperties != null) {
            // error.timestampMs counts from boot, so the event takes the wall clock like the others.
            val errorTime = System.currentTimeMillis()
            // Errors are zero-length events and are dropped while camera or stream properties are
            // unknown.
            events.add(
                TelemetryEvent(
                    cameraInfo,
                    streamProperties,
                    null,
                    EventType.error,
                    true,
                    null,
                    errorTime,
                    errorTime,
                    0L,
                    error.errorCode,
                    error.errorCodeName,
                    error.message
                )
            )
        }
    }

    private fun getCameraInfo(): CameraInfo? {
        camera?.let {
            return CameraInfo(
                it.nodeId,
                it.nodeGroupId,
                it.orgId,
                it.videoChannelId,
                it.model,
                it.firmwareVersion,
                it.firmwareBuild,
                it.tunnelHost
            )
        }
        return null
    }

    private fun getStreamProperties(): StreamProperties? {
        stream?.let { capturedStream ->
            streamId?.let { capturedStreamId ->
                return StreamProperties(
                    capturedStreamId,
                    capturedStream.videoMode,
                    capturedStream.streamType,
                    capturedStream.feature,
                    capturedStream.bitrate,
                    capturedStream.height,
                    capturedStream.connectionType
                )
            }
        }
        return null
    }

    private fun endOngoingInitEvent(streamEnded: Boolean = false) {
        // initStartTime is cleared once the event is recorded, so each monitorStream call yields
        // at most one initialization event.
        val startTime = initStartTime ?: return
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (cameraInfo != null && streamProperties != null) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            // Completed means playback began within the timeout and the stream did not end first;
            // 12000 ms gives Timeout, while a stream ended after 4000 ms gives Abort.
            val initializationCompleted = !streamEnded && duration < initializationTimeout

            var failureReason: FailureReason? = null
            if (!initializationCompleted) {
                failureReason = if (duration >= initializationTimeout) FailureReason.Timeout else FailureReason.Abort
            }

            events.add(
                TelemetryEvent(
                    cameraInfo,
                    streamProperties,
                    null,
                    EventType.initialization,
                    initializationCompleted,
                    failureReason,
                    startTime,
                    endTime,
                    duration
                )
            )

            initStartTime = null
        }
    }

    private fun endOngoingStreamEvent(slice: Boolean) {
        val capturedStreamStartTime = streamStartTime ?: return
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (cameraInfo != null && streamProperties != null) {
            val endTime = System.currentTimeMillis()
            // An interval that ends in the millisecond it started is not reported, but its
            // collected data is still reset.
            if ((streamStartTime != null) && (streamStartTime == endTime)) {
                clearStreamEventData(slice, endTime)
                return
            }
            val latency =
                if (latencies.isEmpty()) null else Latency(latencies.average().toInt(), latencies.maxOrNull(), latencies.minOrNull())
            val performance = StreamingPerformance(
                smoothness = getSmoothness(endTime),
                bufferingEventCount = bufferingEvents.size,
                bufferingEvents = bufferingEvents.toTypedArray(),
                latency = latency
            )

            // Add the completed event
            events.add(
                TelemetryEvent(
                    cameraInfo,
                    streamProperties,
                    performance,
                    EventType.streaming,
                    true,
                    null,
                    capturedStreamStartTime,
                    endTime,
                    endTime - capturedStreamStartTime
                )
            )

            clearStreamEventData(slice, endTime)
        }
    }

    private fun endOngoingBufferingEvent(slice: Boolean) {
        val capturedBufferStartTime = bufferStartTime ?: return
        val bufferEvent = BufferingEvent(capturedBufferStartTime, System.currentTimeMillis() - capturedBufferStartTime)
        bufferingEvents.add(bufferEvent)
        // A slice closes the buffering so far and reopens it at the current time, splitting
        // buffering that spans a slice boundary between consecutive stream events.
        bufferStartTime = if (slice) {
            System.currentTimeMillis()
        } else {
            null
        }
    }

    @Synchronized
    private fun endOngoingEvents(slice: Boolean) {
        // Buffering is closed first so its duration is already in bufferingEvents when the stream
        // event computes smoothness.
        endOngoingBufferingEvent(slice)
        endOngoingStreamEvent(slice)
        // The initialization event is closed only on a stream switch or release, and then as not
        // completed.
        if (!slice) {
            endOngoingInitEvent(true)
        }
    }

    private fun clearStreamEventData(slice: Boolean, streamEndTime: Long) {
        // On a slice the next stream interval starts exactly where this one ended, so slices are
        // contiguous.
        streamStartTime = if (slice) streamEndTime else null
        bufferingEvents = arrayListOf()
        latencies = arrayListOf()
    }

    fun release() {
        // Timers are cancelled before the final dispatch so that no further slice or report is
        // scheduled after it.
        cancelTimers()
        dispatchPendingEvents()
        player?.removeListener(this@MvMonitor)
        player?.removeAnalyticsListener(this@MvMonitor)
    }
}
