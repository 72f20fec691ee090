/*
 * Only the nested Builder does any work: React Native calls build with the context and the package
 * list. It returns the default delegate set up with both, so module lookup follows those packages.
 */
package com.renmetro.shared.newarchitecture.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate;

import java.util.List;

/**
 * Supplies the app's TurboModules. The native half is React Native's default delegate, which
 * serves the modules of the given packages.
 */
public class MainApplicationTurboModuleManagerDelegate {
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected ReactPackageTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
      // Builds a new delegate on every call instead of reusing one.
      return new DefaultTurboModuleManagerDelegate.Builder()
          .setPackages(packages)
          .setReactApplicationContext(context)
          .build();
    }
  }
}
