/*
 * Hosts an ExoPlayer inside a dewarping layout, driven by React props and commands, and reports
 * player state to JS through the event emitter. setSource either replaces the player's media
 * through initializePlayer or, for non-HLS URLs with queueing on, appends to the playlist.
 * buildMediaSource records the inferred content type and source, and isLive() treats the last
 * built HLS source as live throughout. The player, emitter, monitor and progress handler are
 * created lazily, while init forces the GL surface into existence. A self-reposting handler emits
 * live playback time every second, started by play, READY and host resume and cleared by pause,
 * idle, buffering, end, errors and release.
 */
package com.calbera

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.View
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.CookieJarContainer
import com.facebook.react.modules.network.ForwardingCookieHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.calbera.mvmonitor.AppName
import com.calbera.mvmonitor.Camera
import com.calbera.mvmonitor.CameraFeature
import com.calbera.mvmonitor.ClientApp
import com.calbera.mvmonitor.MvMonitor
import com.calbera.mvmonitor.MvMonitorData
import com.calbera.mvmonitor.Stream
import com.calbera.mvmonitor.StreamType
import com.calbera.mvmonitor.VideoMode
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar

const val PLAYING = "playing"
const val PAUSED = "paused"
const val NO_VIDEO = "no_video"

/**
 * Message code for the live-time ticker; removeMessages uses the same code to stop it.
 */
const val ON_LIVE_PLAYBACK_TIME = 1
const val ON_LIVE_PLAYBACK_TIME_INTERVAL = 1000L // 1 second

/**
 * After a non-live item transition, a playlist longer than this loses its oldest item.
 */
const val MAX_PLAYLIST_ITEM_COUNT = 5

@SuppressLint("ViewConstructor")
class MkiVideoView(context: Context) : DewarpVideoLayout(context), Player.Listener, LifecycleEventListener {
  private var source: ReadableMap? = null
  private var telemetryData: ReadableMap? = null
  private var rate: Float = 1f
  private var addNewSourceFileToQueue = false
  private var playOnLoad: Boolean = true
  /**
   * Content type of the most recently built source; queueing a URL rebuilds a source too, so it
   * changes what isLive() reports.
   */
  private var currentMediaType: Int = C.TYPE_OTHER
  /**
   * Last built source, replayed by resetLiveVideo to reload live media.
   */
  private var currentMediaSource: MediaSource? = null

  private val exoPlayer: ExoPlayer by lazy {
    ExoPlayer.Builder(
      context,
      DefaultRenderersFactory(context),
      DefaultMediaSourceFactory(context,
        DefaultExtractorsFactory()
      ),
      DefaultTrackSelector(context),
      DefaultLoadControl.Builder().apply {
        // Minimum and maximum buffer are both 50 000 ms, so the player aims to hold about 50
        // seconds ahead; the start and rebuffer thresholds keep library defaults.
        setBufferDurationsMs(50_000, 50_000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
      }.build(),
      DefaultBandwidthMeter.getSingletonInstance(context),
      DefaultAnalyticsCollector(Clock.DEFAULT)
    ).build()
  }

  private var canUseMvMonitor: Boolean = false
  /**
   * Every use is guarded by canUseMvMonitor, so with monitoring off no MvMonitor is ever
   * constructed.
   */
  private val mvMonitor: MvMonitor by lazy {
    MvMonitor(exoPlayer)
  }

  private val eventEmitter: MkiVideoEventEmitter by lazy {
    MkiVideoEventEmitter(context as ReactContext)
  }

  /**
   * Handler() binds to the looper of the thread that first touches this property.
   */
  private val onProgressHandler: OnProgressHandler by lazy {
    OnProgressHandler(WeakReference(this))
  }

  /**
   * Starts with the current processingEnabled value; onPinch lets the processor report pinch state
   * and scale to JS.
   */
  private val processingGLSurfaceView: MkiVideoProcessingGLSurfaceView by lazy {
    MkiVideoProcessingGLSurfaceView(
      context,
      false,
      MkiDPTZVideoProcessor(context, ::onPinch)
    ).apply { setProcessorEnabled(processingEnabled) }
  }

  /**
   * Holds the view weakly so queued messages do not keep a released view alive; message
   * ON_LIVE_PLAYBACK_TIME re-posts itself every second until removeMessages clears it.
   */
  class OnProgressHandler(private val mkiVideoView: WeakReference<MkiVideoView>): Handler() {
    override fun handleMessage(msg: Message) {
      if (msg.what == ON_LIVE_PLAYBACK_TIME) {
        mkiVideoView.get()?.onVideoLivePlaybackTime()
        sendMessageDelayed(obtainMessage(ON_LIVE_PLAYBACK_TIME), ON_LIVE_PLAYBACK_TIME_INTERVAL)
      }
    }
  }

  /**
   * Registers for host pause, resume and destroy, then adds the GL surface, which forces its lazy
   * creation.
   */
  init {
    (context as ReactContext).addLifecycleEventListener(this)
    processingGLSurfaceView.id = View.generateViewId()
    addView(processingGLSurfaceView)
  }

  /**
   * Returns null until telemetry is set. Missing strings fall back to defaults, the three ints are
   * read directly, and enum fields go through valueOf, which throws IllegalArgumentException when
   * a string names no constant.
   */
  private fun getMonitorData(): MvMonitorData? {
    // The local copy lets the null check smart-cast the mutable property.
    val telemetryData = this.telemetryData
    if (telemetryData == null) {
      return null;
    }

    return MvMonitorData(
      clientApp = ClientApp(
        name = AppName,
        appVersion = telemetryData.getString("appVersion") ?: "",
        buildNumber = telemetryData.getString("buildNumber") ?: "",
      ),
      camera = Camera(
        orgId = telemetryData.getString("orgId") ?: "",
        nodeId = telemetryData.getString("nodeId") ?: "",
        shardId = telemetryData.getInt("shardId"),
        networkEid = telemetryData.getString("networkEid") ?: "",
        nodeGroupId = telemetryData.getString("nodeGroupId") ?: "",
        videoChannelId = telemetryData.getString("videoChannelId") ?: "",
        model = telemetryData.getString("model") ?: "",
        firmwareVersion = telemetryData.getString("firmwareVersion") ?: "",
        firmwareBuild = telemetryData.getString("firmwareBuild") ?: "",
        tunnelHost = telemetryData.getString("tunnelHost") ?: "",
      ),
      stream = Stream(
        videoMode = VideoMode.valueOf(telemetryData.getString("videoMode") ?: ""),
        streamType = StreamType.valueOf(telemetryData.getString("streamType") ?: "unknown"),
        initializationTime = telemetryData.getInt("initializationTime"),
        feature = CameraFeature.valueOf(telemetryData.getString("feature") ?: "Unknown"),
        height = telemetryData.getInt("height"),
        connectionType = telemetryData.getString("connectionType") ?: "unknown",
      )
    )
  }

  /**
   * Reflects the last built source, not necessarily the playlist item now playing.
   */
  private fun isLive(): Boolean {
    return currentMediaType == C.TYPE_HLS;
  }

  /**
   * Classifies a URL before any source exists, with the same inference as buildMediaSource; for
   * example a .m3u8 path yields TYPE_HLS.
   */
  private fun isLive(url: String): Boolean {
    val uri = Uri.parse(url)
    val contentType = Util.inferContentType(uri)
    return contentType == C.TYPE_HLS
  }

  internal fun onPinch(processorEnabled: Boolean, scale: Double) {
    eventEmitter.onVideoPinchStatusChanged(processorEnabled, scale)
  }

  // region props

  internal var processingEnabled = false
  private var hasSquareAspectRatio = false

  /**
   * Square mode is turned on only when dewarping is off and the last READY video had equal width
   * and height; enabling dewarp always turns it off.
   */
  fun setDewarp(enable: Boolean) {
    processingEnabled = enable
    processingGLSurfaceView.setProcessorEnabled(processingEnabled)
    if (!processingEnabled && hasSquareAspectRatio) {
      setSquare(true);
    } else {
      setSquare(false);
    }
  }

  fun setWallMounted(value: Boolean) {
    processingGLSurfaceView.setWallMounted(value);
  }

  fun setSource(source: ReadableMap?) {
    this.source = source
    // A removed source (null) or a missing url loads nothing and leaves the player as it is.
    val url = source?.getString("url") ?: return
    // The NO_VIDEO url sends an error event instead of loading anything.
    if (url == NO_VIDEO) {
      eventEmitter.onVideoError(NO_VIDEO)
      return
    }

    // HLS always replaces the player's media; other URLs are appended only when queueing is
    // enabled. offsetMs, when present, becomes the start position in milliseconds.
    if (!isLive(url) && addNewSourceFileToQueue) {
      addUrlToQueue(url)
    } else {
      initializePlayer(url, if (source.hasKey("offsetMs")) source.getInt("offsetMs") else 0)
    }
  }

  fun setAddNewSourceFileToQueue(value: Boolean) {
    this.addNewSourceFileToQueue = value
  }

  fun setRate(rate: Float) {
    this.rate = rate
    // Takes effect at once; for live media the speed is held at 1.
    this.setPlaybackSpeed()
  }

  fun setIsMuted(value: Boolean) {
    // Muting sets volume 0 and unmuting sets 1; audio attributes, with focus handling on, are
    // applied only when muting.
    exoPlayer.volume = if (value) 0f else 1f
    if (value) {
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()
      exoPlayer.setAudioAttributes(audioAttributes, true)
    }
  }

  fun setPlayOnLoad(playOnLoad: Boolean) {
    this.playOnLoad = playOnLoad
  }

  fun setTelemetryData(telemetryData: ReadableMap?) {
    this.telemetryData = telemetryData;
    // Telemetry reaches the monitor only if monitoring is already enabled, so the relative order
    // of these two prop updates matters.
    if (canUseMvMonitor) {
      val monitorData = getMonitorData();
      if (monitorData != null) {
        mvMonitor.setData(monitorData);
      }
    }
  }

  fun setOrientation(orientation: Orientation) {
    processingGLSurfaceView.setOrientation(orientation);
  }

  // endregion

  // region commands

  fun addToQueue(args: ReadableArray?) {
    // The first argument must be the URL string; null args throws here.
    val url: String = args?.getString(0)!!
    addUrlToQueue(url)
  }

  private fun addUrlToQueue(url: String) {
    // Blank URLs are ignored. Building the source also overwrites currentMediaType and
    // currentMediaSource.
    if (url.isNotBlank()) {
      val uri = Uri.parse(url)
      exoPlayer.addMediaSource(
        buildMediaSource(uri)
      )
    }
  }

  fun setCanUseMvMonitor(value: Boolean) {
    // Only gates later calls; it neither starts nor stops monitoring.
    canUseMvMonitor = value;
  }

  fun play() {
    // Live media is reloaded from the saved source and played; other media resumes at the
    // configured rate.
    if (isLive()) {
      resetLiveVideo()
    } else {
      playVideo()
    }

    // The ticker only emits while the player is READY and the source is live.
    startOnProgressHandler()
  }

  fun pause() {
    exoPlayer.pause()
    clearOnProgressHandler()
  }

  fun seek(args: ReadableArray?) {
    // The first argument is an absolute position in milliseconds within the current item.
    val offset: Int = args?.getInt(0)!!

    exoPlayer.seekTo(
      exoPlayer.currentMediaItemIndex,
      offset.toLong()
    )
  }

  /**
   * ts is a wall-clock time in ms compared with the window start; start 1 000 000, duration 60 000
   * and ts 1 030 000 seek 30 000 ms into the item. Times on or beyond either edge resolve false.
   */
  fun trySeekHls(ts: Double, promise: Promise) {
    val window = Timeline.Window()
    if (exoPlayer.currentTimeline.isEmpty) {
      promise.resolve(false)
    } else {
      exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window)
      if (ts > window.windowStartTimeMs && ts < (window.windowStartTimeMs + window.durationMs)) {
        val offsetMs = ts - window.windowStartTimeMs
        exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, offsetMs.toLong())
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    }
  }

  fun trySeekMp4(offset: Double, promise: Promise) {
    // Whole seconds only, since toLong drops the fraction, added to the current position; 10.7 at
    // position 5 000 ms targets 15 000 ms.
    var offsetMs = TimeUnit.SECONDS.toMillis(offset.toLong())
    var windowIndex = exoPlayer.currentMediaItemIndex
    offsetMs += exoPlayer.currentPosition
    val window: Timeline.Window = Timeline.Window()
    if (exoPlayer.currentTimeline.isEmpty) {
      promise.resolve(false)
    } else {
      exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window)
      // Moves at most one item: past the end it subtracts the current item's duration and steps
      // forward, below zero it adds the current item's duration and steps back, resolving false at
      // either playlist edge.
      if (offsetMs > window.durationMs) {
        if (exoPlayer.currentMediaItemIndex == exoPlayer.mediaItemCount - 1) {
          promise.resolve(false)
          return
        }
        windowIndex++
        offsetMs -= window.durationMs
      } else if (offsetMs < 0) {
        if (exoPlayer.currentMediaItemIndex == 0) {
          promise.resolve(false)
          return
        }
        windowIndex--
        offsetMs += window.durationMs
      }
      exoPlayer.seekTo(windowIndex, offsetMs)
      promise.resolve(true)
    }
  }

  // endregion

  // region private methods

  fun onVideoLivePlaybackTime() {
    // Emits nothing unless the player is READY and the last built source was HLS.
    if (exoPlayer.playbackState != Player.STATE_READY || !isLive()) return

    val liveOffset = exoPlayer.currentLiveOffset
    eventEmitter.let {
      // Reports wall-clock now minus the live offset, or now when no offset is known; now 1 000
      // 000 and offset 4 000 give 996 000.
      if (liveOffset == C.TIME_UNSET) it.onVideoLivePlaybackTime(System.currentTimeMillis().toDouble())
      else it.onVideoLivePlaybackTime(System.currentTimeMillis().toDouble() - liveOffset)
    }
  }

  private fun startOnProgressHandler() {
    // Sends the first tick at once; handleMessage repeats it every second.
    onProgressHandler.sendEmptyMessage(ON_LIVE_PLAYBACK_TIME)
  }

  private fun clearOnProgressHandler() {
    onProgressHandler.removeMessages(ON_LIVE_PLAYBACK_TIME)
  }

  /**
   * Order: monitoring starts, the GL view gets the player, the source is set, load start is
   * emitted, then prepare; only a positive offset seeks, so null or 0 starts at the default
   * position.
   */
  private fun initializePlayer(url: String, offset: Int? = 0) {
    val uri = Uri.parse(url)
    exoPlayer.addListener(this)

    monitorStream()

    processingGLSurfaceView.setPlayer(exoPlayer);
    exoPlayer.run {
      setMediaSource(buildMediaSource(uri))
      eventEmitter.onVideoLoadStart()
      prepare()
      offset?.takeIf { it > 0 }?.let {
        seekTo(exoPlayer.currentMediaItemIndex, it.toLong())
      }
    }

    // With playOnLoad false the player stays prepared but paused until play is called.
    if (playOnLoad) {
      playVideo()
    }
  }

  private fun monitorStream() {
    if (!canUseMvMonitor) {
      return;
    }

    getMonitorData()?.let {
      mvMonitor.monitorStream(it)
    }
  }

  private fun resetLiveVideo() {
    // Does nothing when no source has been built yet.
    currentMediaSource?.let {
      exoPlayer.setMediaSource(it)
      eventEmitter.onVideoLoadStart()
      exoPlayer.play()
    }
  }

  private fun buildMediaSource(uri: Uri): MediaSource {
    val mediaItem = MediaItem.fromUri(uri)
    // Type is inferred from the URI, e.g. .mpd gives DASH and .m3u8 HLS; unrecognised URIs give
    // TYPE_OTHER and play as progressive media.
    currentMediaType = Util.inferContentType(uri)
    currentMediaSource = when (currentMediaType) {
      C.TYPE_DASH -> {
        DashMediaSource.Factory(getDataSourceFactory())
          .createMediaSource(mediaItem)
      }
      C.TYPE_SS -> SsMediaSource.Factory(getDataSourceFactory())
        .createMediaSource(mediaItem)
      C.TYPE_HLS -> HlsMediaSource.Factory(getDataSourceFactory())
        .createMediaSource(mediaItem)
      C.TYPE_OTHER -> ProgressiveMediaSource.Factory(getDataSourceFactory())
        .createMediaSource(mediaItem)
      else -> {
        throw IllegalStateException("Unsupported type: $currentMediaType")
      }
    }
    return currentMediaSource!!
  }

  private fun getDataSourceFactory(): HttpDataSource.Factory {
    // Each call takes the shared React Native OkHttp client and points its cookie jar at React's
    // cookie handler, so media requests share the app's cookies; the cast throws if the jar is not
    // a CookieJarContainer.
    val client = OkHttpClientProvider.getOkHttpClient()

    // TODO makes no sense - we are creating the new ForwardingCookieHandler here!
    (client.cookieJar as CookieJarContainer).setCookieJar(
      JavaNetCookieJar(ForwardingCookieHandler(context as ReactContext))
    )

    return OkHttpDataSource.Factory(client);
  }

  override fun setId(id: Int) {
    super.setId(id)
    // The emitter needs the React view id to address events, so it is updated whenever React
    // assigns one.
    eventEmitter.setViewId(id)
  }
  // endregion

  // region Player.Listener

  override fun onPlaybackStateChanged(state: Int) {
    when (state) {
      Player.STATE_IDLE -> {
        clearOnProgressHandler()
      }
      Player.STATE_BUFFERING -> {
        eventEmitter.onVideoBufferingStart()
        clearOnProgressHandler()
      }
      Player.STATE_READY -> {
        // Recomputed on each READY; when the format is null both sides are null and compare equal.
        hasSquareAspectRatio = exoPlayer.videoFormat?.width == exoPlayer.videoFormat?.height

        // Only switches square on here; setDewarp is what switches it off.
        if (!processingEnabled && hasSquareAspectRatio) {
          setSquare(true);
        }
          eventEmitter.onVideoBufferingEnd()
          eventEmitter.onVideoLoadEnd()

        startOnProgressHandler()
      }
      Player.STATE_ENDED -> {
        clearOnProgressHandler()
      }
    }
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    if (isPlaying) {
      eventEmitter.onVideoPlaybackStatusChanged(PLAYING)
    } else {
      eventEmitter.onVideoPlaybackStatusChanged(PAUSED)
    }
  }

  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    // Trimming and the queue-end event apply only to non-live media.
    if (isLive()) return

    // Drops one oldest item per transition, so six items become five.
    if (exoPlayer.mediaItemCount > MAX_PLAYLIST_ITEM_COUNT) {
      exoPlayer.removeMediaItem(0)
    }

    // Sent on every non-live transition, whatever its reason.
    eventEmitter.onQueueEndReached()
  }

  override fun onPlayerError(error: PlaybackException) {
    eventEmitter.onVideoError(error.toString())
    clearOnProgressHandler()
  }

  private fun playVideo() {
    setPlaybackSpeed()
    exoPlayer.play()
  }

  private fun setPlaybackSpeed() {
    // Live media always plays at speed 1, ignoring rate.
    val playbackParameters = when (isLive()) {
      true -> PlaybackParameters(1f)
      false -> PlaybackParameters(rate)
    }
    exoPlayer.playbackParameters = playbackParameters
  }

  fun release() {
    // Guarding here also keeps the lazy monitor from being created just to be released.
    if (canUseMvMonitor) {
      mvMonitor.release()
    }

    // The listener is removed before stop, so the state change from stopping does not reach this
    // view's handlers.
    exoPlayer.run {
      pause()
      clearOnProgressHandler()
      removeListener(this@MkiVideoView)
      stop()
      release()
    }
  }
  // endregion

  // LifecycleEventListener
  override fun onHostPause() {
    // Host pause halts playback and the ticker.
    exoPlayer.pause()
    clearOnProgressHandler()
  }

  override fun onHostResume() {
    if (isLive()) {
      resetLiveVideo()
    } else {
      playVideo()
    }

    // Restarts the ticker only if already READY; otherwise the READY callback starts it.
    if (exoPlayer.playbackState == Player.STATE_READY) {
      startOnProgressHandler()
    }
  }

  override fun onHostDestroy() {
    // Same teardown as when React drops the view.
    release()
  }
}
