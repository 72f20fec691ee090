package com.renmetro.shared;

import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // The string must match the component name registered on the JavaScript side, or nothing
    // renders.
    return "main";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
   * flags {@link DefaultNewArchitectureEntryPoint#getFabricEnabled()}
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled()); // fabricEnabled
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it applies to the first window created. Passing
    // null discards saved state, so the activity always starts fresh.
    setTheme(R.style.AppTheme);
    super.onCreate(null);
  }

  @Override
  protected void onResume() {
      super.onResume();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

  }

  @Override
  protected void onPause() {
      super.onPause();
      // FLAG_SECURE is on only while the activity is paused, hiding its content from the
      // recent-apps preview and screenshots.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }
}
