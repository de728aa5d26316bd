// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  /** Constants that JavaScript reads on the module; none unless the module gives them. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
