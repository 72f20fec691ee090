/*
 * Offers an initializeFlipper hook with an empty body, so calls do nothing.
 */
package com.renmetro.shared;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
