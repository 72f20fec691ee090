/*
 * Offers promise-based seeks on one MkiVideoView picked by its React tag. Each call queues a UI
 * block, so the view is resolved on the UI thread after pending view operations. A tag that does
 * not resolve to an MkiVideoView rejects the promise; otherwise the view itself resolves it with
 * true or false.
 */
package com.calbera

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIBlock
import com.facebook.react.uimanager.UIManagerModule

class MkiVideoModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "MkiVideoModule"

    @ReactMethod
    fun trySeekHls(reactTag: Int, ts: Double, promise: Promise) {
        // If the UIManagerModule lookup returns null, the safe call skips queueing and the promise
        // is left unsettled.
        val uiManager = reactContext.getNativeModule(UIManagerModule::class.java)
        uiManager?.addUIBlock(UIBlock { nativeViewHierarchyManager ->
            var videoview: MkiVideoView?
            try {
                // resolveView throws for an unknown tag and the cast throws for another view type;
                // both land in the catch and reject with the exception message.
                videoview = nativeViewHierarchyManager.resolveView(reactTag) as MkiVideoView
            } catch (e: Exception) {
                promise.reject("Error", e.message)
                return@UIBlock
            }
            videoview.trySeekHls(ts, promise)
        })
    }

    @ReactMethod
    fun trySeekMp4(reactTag: Int, offset: Double, promise: Promise) {
        val uiManager = reactContext.getNativeModule(UIManagerModule::class.java)
        uiManager?.addUIBlock(UIBlock { nativeViewHierarchyManager ->
            var videoview: MkiVideoView?
            try {
                videoview = nativeViewHierarchyManager.resolveView(reactTag) as MkiVideoView
            } catch (e: Exception) {
                promise.reject("Error", e.message)
                return@UIBlock
            }
            // offset is in seconds relative to the current playback position; the view decides
            // whether it fits the playlist.
            videoview.trySeekMp4(offset, promise)
        })
    }
}
