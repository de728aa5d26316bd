// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /** What JavaScript reads: a plain map, nested maps included. */
  public static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
      put(key, value);
    }
  }
}
