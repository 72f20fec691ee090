/*
 * MainApplication with SoLoader in test mode, because Robolectric loads no native libraries.
 */
package com.renmetro.shared;

import com.facebook.soloader.SoLoader;

/** The real MainApplication, with SoLoader in its test mode (Robolectric has no native libraries). */
public class TestMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    super.onCreate();
  }
}
