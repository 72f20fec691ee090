/*
 * Configures the React Native host for the new architecture. It turns developer support off, loads
 * the JS bundle entry "index", and registers the autolinked packages plus the hotspot package. It
 * also supplies a TurboModule delegate builder and a JSI package that creates the Fabric
 * UIManager. The Fabric provider is built lazily in getJSIModuleProvider. It combines a component
 * factory filled by the core and app registries with view managers taken from this host's
 * ReactInstanceManager.
 */
package com.renmetro.shared.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.renmetro.shared.WifiModule.HotspotManagerPackage;
import com.renmetro.shared.newarchitecture.components.MainComponentsRegistry;
import com.renmetro.shared.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // With false, the host loads the bundled JS and leaves dev support off.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    // Adds the package that is not autolinked alongside the generated list.
    packages.add(new HotspotManagerPackage());
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    // JS entry module name; it must match the bundle's root file.
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // Supplies the app's TurboModule delegate, used to resolve native modules under the new
    // architecture.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
          final ReactApplicationContext reactApplicationContext,
          final JavaScriptContextHolder jsContext) {
        // Only one spec is registered: the Fabric UIManager.
        final List<JSIModuleSpec> specs = new ArrayList<>();


        specs.add(new JSIModuleSpec() {
          @Override
          public JSIModuleType getJSIModuleType() {
            return JSIModuleType.UIManager;
          }

          @Override
          public JSIModuleProvider<UIManager> getJSIModuleProvider() {
            // Core components are registered first, then the app's own; both must be in the
            // factory before FabricJSIModuleProvider receives it.
            ComponentFactory componentFactory = new ComponentFactory();
            CoreComponentsRegistry.register(componentFactory);

            MainComponentsRegistry.register(componentFactory);

            // The instance manager is fetched when the provider is requested, after the host has
            // created it, so it is not read during construction.
            final ReactInstanceManager reactInstanceManager = getReactInstanceManager();

            // The view managers come from the same packages, so Fabric can fall back to legacy
            // view managers from the instance manager.
            ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

            // EmptyReactNativeConfig supplies default values for every Fabric configuration query.
            return new FabricJSIModuleProvider(
                reactApplicationContext,
                componentFactory,
                new EmptyReactNativeConfig(),
                viewManagerRegistry);
          }
        });
        return specs;
      }
    };
  }
}
