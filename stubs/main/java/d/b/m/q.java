// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package d.b.m;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host: developer support (k), packages (g), JavaScript main module (e). */
public abstract class q {
  private final Application application;
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private ReactApplicationContext reactContext;

  protected q(Application application) {
    this.application = application;
  }

  public abstract boolean k();

  protected abstract List<r> g();

  protected abstract String e();

  /** Made once: the context that the native modules of every package of g() share. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (r reactPackage : g()) {
        for (NativeModule module : reactPackage.c(reactContext)) {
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
