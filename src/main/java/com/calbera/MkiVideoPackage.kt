/*
 * React Native calls both factories with the application context. Each call returns a new
 * instance, and the same context goes to the module and to the view manager.
 */
package com.calbera

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the "MkiVideoModule" native module and the "MkiVideoView" view manager. */
class MkiVideoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MkiVideoModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(MkiVideoManager(reactContext))
}
