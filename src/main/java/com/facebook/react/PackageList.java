/*
 * getPackages builds a new mutable ArrayList on every call, so a caller such as MainApplication
 * can append packages without affecting the next caller's list.
 */
package com.facebook.react;

import com.calbera.MkiVideoPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, which a Gradle build of a React Native app generates: React Native's
 * own package and the native video package.
 */
public class PackageList {
  /** The host is what a generated list is made with; these packages need nothing from it. */
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new MkiVideoPackage()
    ));
  }
}
