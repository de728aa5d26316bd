// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
