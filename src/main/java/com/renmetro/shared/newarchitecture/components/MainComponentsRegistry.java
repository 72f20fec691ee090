/*
 * register only forwards the factory to React Native's default registry, so the app adds no
 * components beyond what that registry holds.
 */
package com.renmetro.shared.newarchitecture.components;

import com.facebook.react.defaults.DefaultComponentsRegistry;
import com.facebook.react.fabric.ComponentFactory;

/**
 * Registers the app's Fabric components on the factory. The native half is React Native's default
 * registry, which holds the components of the autolinked libraries.
 */
public class MainComponentsRegistry {
  public static void register(ComponentFactory componentFactory) {
    DefaultComponentsRegistry.register(componentFactory);
  }
}
