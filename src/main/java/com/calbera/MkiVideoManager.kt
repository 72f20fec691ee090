/*
 * Exposes MkiVideoView to React Native by creating and releasing views, dispatching JS commands to
 * them and forwarding each declared prop to a matching view setter. Commands reach receiveCommand
 * as the integer IDs that getCommandsMap publishes, so the ID constants, that map and the when
 * branches must stay in step. Every name in the emitter's EVENTS list is registered as a direct
 * event whose JS registration name is the event name itself.
 */
package com.calbera

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

const val METHOD_PAUSE = "pause"
const val METHOD_PLAY = "play"
const val METHOD_ADD_TO_QUEUE = "addToQueue"
const val METHOD_SEEK = "seek"
/**
 * These IDs are published to JS by getCommandsMap and matched again in receiveCommand, so each
 * value must stay unique.
 */
const val COMMAND_PAUSE = 2
const val COMMAND_PLAY = 1
const val COMMAND_ADD_TO_QUEUE = 0
const val COMMAND_SEEK = 3
const val SOURCE = "source"
const val REACT_CLASS = "MkiVideoView"
const val RATE = "rate"
const val IS_MUTED = "isMuted"
const val PLAY_ON_LOAD = "playOnLoad"
const val DEWARP = "dewarp"
const val WALL_MOUNTED = "wallMounted"
const val ADD_NEW_SOURCE_FILE_TO_QUEUE = "addNewSourceFileToQueue"
const val TELEMETRY_DATA = "telemetryData"
const val ORIENTATION = "orientation"
const val CAN_USE_MV_MONITOR = "canUseMvMonitor"
/**
 * Key React Native reads from each exported direct-event entry to learn the JS handler name.
 */
const val REGISTRATION_NAME = "registrationName"

class MkiVideoManager(context: ReactApplicationContext) : SimpleViewManager<MkiVideoView>() {

    override fun createViewInstance(context: ThemedReactContext): MkiVideoView {
        return MkiVideoView(context)
    }

    override fun onDropViewInstance(view: MkiVideoView) {
        // Runs when React unmounts the view; release pauses, stops and frees the player, and frees
        // the stream monitor only if monitoring was enabled.
        view.release()
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        val eventBuilder: MapBuilder.Builder<String, Any> = MapBuilder.builder()
        // An event name X becomes the entry X -> {registrationName: X}, so JS handler props use
        // exactly the emitted names.
        for (event in MkiVideoEventEmitter.EVENTS) {
            eventBuilder.put(event, MapBuilder.of(REGISTRATION_NAME, event))
        }

        return eventBuilder.build()
    }

    override fun getCommandsMap(): Map<String, Int> {
        // MapBuilder.of takes alternating key and value arguments, here four command-name to ID
        // pairs.
        return MapBuilder.of(
            METHOD_ADD_TO_QUEUE,
            COMMAND_ADD_TO_QUEUE,
            METHOD_PLAY,
            COMMAND_PLAY,
            METHOD_PAUSE,
            COMMAND_PAUSE,
            METHOD_SEEK,
            COMMAND_SEEK
        )
    }

    override fun receiveCommand(view: MkiVideoView, commandID: Int, args: ReadableArray?) {
        // An unknown ID matches no branch and is ignored. args goes on unchecked; addToQueue and
        // seek read its first element with !! and throw if it is null.
        when (commandID) {
            COMMAND_ADD_TO_QUEUE -> {
                view.addToQueue(args)
            }
            COMMAND_PAUSE -> {
                view.pause()
            }
            COMMAND_PLAY -> {
                view.play()
            }
            COMMAND_SEEK -> {
                view.seek(args)
            }
        }
    }

    @ReactProp(name = DEWARP)
    fun setDewarp(view: MkiVideoView, dewarp: Boolean) {
        view.setDewarp(dewarp)
    }

    @ReactProp(name = WALL_MOUNTED)
    fun setWallMounted(view: MkiVideoView, wallMounted: Boolean) {
        view.setWallMounted(wallMounted)
    }

    @ReactProp(name = SOURCE)
    fun setSource(view: MkiVideoView, source: ReadableMap?) {
        view.setSource(source)
    }

    @ReactProp(name = ADD_NEW_SOURCE_FILE_TO_QUEUE)
    fun setAddNewSourceFileToQueue(view: MkiVideoView, addNewSourceFileToQueue: Boolean) {
        view.setAddNewSourceFileToQueue(addNewSourceFileToQueue)
    }

    @ReactProp(name = RATE)
    fun setRate(view: MkiVideoView, rate: Float) {
        view.setRate(rate)
    }

    @ReactProp(name = IS_MUTED)
    fun setIsMuted(view: MkiVideoView, isMuted: Boolean) {
        view.setIsMuted(isMuted)
    }

    /**
     * With default true, omitting or removing playOnLoad in JS makes the view start playing as
     * soon as a source is prepared.
     */
    @ReactProp(name = PLAY_ON_LOAD, defaultBoolean = true)
    fun setPlayOnLoad(view: MkiVideoView, playOnLoad: Boolean) {
        view.setPlayOnLoad(playOnLoad)
    }

    @ReactProp(name = TELEMETRY_DATA)
    fun setTelemetryData(view: MkiVideoView, telemetryData: ReadableMap?) {
        view.setTelemetryData(telemetryData)
    }

    @ReactProp(name = ORIENTATION)
    fun setOrientation(view: MkiVideoView, orientation: ReadableMap?) {
        // A removed orientation (null) keeps the current one. getDouble throws if theta or phi is
        // absent. Both values are narrowed from Double to Float.
        if (orientation == null) return
        val theta = orientation.getDouble("theta").toFloat()
        val phi = orientation.getDouble("phi").toFloat()
        view.setOrientation(Orientation(theta, phi))
    }

    @ReactProp(name = CAN_USE_MV_MONITOR)
    fun setCanUseMvMonitor(view: MkiVideoView, canUseMvMonitor: Boolean) {
        view.setCanUseMvMonitor(canUseMvMonitor)
    }

    override fun getName(): String {
        // Name under which JS looks up this native component.
        return REACT_CLASS
    }

}
