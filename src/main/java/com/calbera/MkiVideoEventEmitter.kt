/*
 * Wraps each player event in a fresh map and hands it to React Native's RCTEventEmitter JS module
 * under the id given to setViewId. EVENTS gathers every event name in one array.
 */
package com.calbera

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Sends MkiVideoView's events to JS for the view's id. Each event is named after its method, and
 * its payload keys after the method's parameters.
 */
class MkiVideoEventEmitter(private val reactContext: ReactContext) {
  /**
   * Stays -1 until setViewId runs, so any event sent earlier goes out under -1.
   */
  private var viewId = -1

  companion object {
    const val ON_VIDEO_LOAD_START = "onVideoLoadStart"
    const val ON_VIDEO_LOAD_END = "onVideoLoadEnd"
    const val ON_VIDEO_BUFFERING_START = "onVideoBufferingStart"
    const val ON_VIDEO_BUFFERING_END = "onVideoBufferingEnd"
    const val ON_VIDEO_PLAYBACK_STATUS_CHANGED = "onVideoPlaybackStatusChanged"
    const val ON_QUEUE_END_REACHED = "onQueueEndReached"
    const val ON_VIDEO_LIVE_PLAYBACK_TIME = "onVideoLivePlaybackTime"
    const val ON_VIDEO_ERROR = "onVideoError"
    const val ON_VIDEO_PINCH_STATUS_CHANGED = "onVideoPinchStatusChanged"

    /**
     * The same nine names as the constants above, in declaration order, for code that needs all of
     * them at once.
     */
    val EVENTS = arrayOf(
      ON_VIDEO_LOAD_START,
      ON_VIDEO_LOAD_END,
      ON_VIDEO_BUFFERING_START,
      ON_VIDEO_BUFFERING_END,
      ON_VIDEO_PLAYBACK_STATUS_CHANGED,
      ON_QUEUE_END_REACHED,
      ON_VIDEO_LIVE_PLAYBACK_TIME,
      ON_VIDEO_ERROR,
      ON_VIDEO_PINCH_STATUS_CHANGED
    )
  }

  fun setViewId(viewId: Int) {
    this.viewId = viewId
  }

  fun onVideoLoadStart() = receiveEvent(ON_VIDEO_LOAD_START)

  fun onVideoLoadEnd() = receiveEvent(ON_VIDEO_LOAD_END)

  fun onVideoBufferingStart() = receiveEvent(ON_VIDEO_BUFFERING_START)

  fun onVideoBufferingEnd() = receiveEvent(ON_VIDEO_BUFFERING_END)

  fun onVideoPlaybackStatusChanged(status: String) =
    receiveEvent(ON_VIDEO_PLAYBACK_STATUS_CHANGED) { putString("status", status) }

  fun onQueueEndReached() = receiveEvent(ON_QUEUE_END_REACHED)

  fun onVideoLivePlaybackTime(time: Double) =
    receiveEvent(ON_VIDEO_LIVE_PLAYBACK_TIME) { putDouble("time", time) }

  fun onVideoError(error: String) = receiveEvent(ON_VIDEO_ERROR) { putString("error", error) }

  /**
   * Example: pinching to 1.5 while dewarping sends processorEnabled true and scale 1.5.
   */
  fun onVideoPinchStatusChanged(processorEnabled: Boolean, scale: Double) =
    receiveEvent(ON_VIDEO_PINCH_STATUS_CHANGED) {
      putBoolean("processorEnabled", processorEnabled)
      putDouble("scale", scale)
    }

  /**
   * Every event gets a new map, so a payload lambda adds keys to an empty map, and events without
   * a payload send an empty map rather than null. The JS module is looked up on each call instead
   * of being cached.
   */
  private fun receiveEvent(name: String, payload: WritableMap.() -> Unit = {}) {
    reactContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(viewId, name, Arguments.createMap().apply(payload))
  }
}
