/*
 * Checks app start-up wiring. The React host's packages, apart from React Native's
 * TurboReactPackages, must create native modules and a view manager with the expected names.
 * MainActivity must use AppTheme and set FLAG_SECURE on its window while paused, then clear it on
 * resume.
 */
package com.renmetro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void hostPackagesGiveTheAppsNativeModulesAndViewManager() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // The modules and managers are only created and asked for their names here, with this bare
    // context.
    ReactApplicationContext context = new ReactApplicationContext(app);
    Set<String> names = new HashSet<>();
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (reactPackage instanceof TurboReactPackage) { // React Native's own packages
        continue;
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        names.add(module.getName());
      }
      for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) {
        names.add(manager.getName());
      }
    }
    // containsAll allows more names than these three. The message prints the whole set on failure.
    assertTrue(names.toString(), names.containsAll(Set.of("HotspotManager", "MkiVideoModule", "MkiVideoView")));
  }

  @Test
  public void mainActivityUsesAppThemeAndSecuresItsWindowWhilePaused() {
    // setup runs the activity through create, start and resume before the theme is read.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertEquals(R.style.AppTheme, shadowTheme(activity));
    // FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps preview while
    // the activity is in the background.
    controller.pause();
    assertTrue(secure(activity));
    controller.resume();
    assertFalse(secure(activity));
  }

  private static int shadowTheme(MainActivity activity) {
    // The shadow activity records the theme resource id that was set, which the test compares with
    // the style.
    return org.robolectric.Shadows.shadowOf(activity).callGetThemeResId();
  }

  private static boolean secure(MainActivity activity) {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }
}
