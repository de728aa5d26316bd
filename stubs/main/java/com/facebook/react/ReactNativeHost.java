// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host: developer support, packages, JavaScript main module. */
public abstract class ReactNativeHost {
  private final Application application;
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();

  /** Made once: the context that the native modules of every package of getPackages() share. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          nativeModules.put(module.getName(), module);
        }
      }
    }
    return reactContext;
  }

  /** The module that JavaScript finds as NativeModules[name]. */
  public synchronized NativeModule getNativeModule(String name) {
    getReactContext();
    return nativeModules.get(name);
  }
}
