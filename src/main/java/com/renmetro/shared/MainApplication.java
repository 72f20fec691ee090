/*
 * Picks the React Native host by build flag. With the new architecture enabled it uses that host;
 * otherwise it uses an inline default host built from the autolinked packages plus the hotspot
 * package, with index as the JS entry module and developer support only in debug builds. onCreate
 * starts the native library loader, loads the new-architecture entry point when enabled, and then
 * hands the chosen host's instance manager to the ReactNativeFlipper setup.
 */
package com.renmetro.shared;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.renmetro.shared.WifiModule.HotspotManagerPackage;
import com.renmetro.shared.newarchitecture.MainApplicationReactNativeHost;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // Packages that cannot be autolinked are added by hand.
      packages.add(new HotspotManagerPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected boolean isNewArchEnabled() {
      return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    }

    @Override
    protected Boolean isHermesEnabled() {
      return BuildConfig.IS_HERMES_ENABLED;
    }
  };

  /**
   * Both hosts are built when the application object is constructed; getReactNativeHost only
   * chooses which one to return.
   */
  private final ReactNativeHost mNewArchitectureNativeHost = new MainApplicationReactNativeHost(this);

  @Override
  public ReactNativeHost getReactNativeHost() {
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      return mNewArchitectureNativeHost;
    }
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before any native library is loaded, including the entry point below.
    SoLoader.init(this, /* native exopackage */ false);
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      // Loads the native entry point of the new architecture.
      DefaultNewArchitectureEntryPoint.load();
    }
    // Runs last, so it receives the instance manager of whichever host was chosen.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
