// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  /** Init. The native libraries it loads belong to React Native's engine, which is not here. */
  public static void init(Context context, boolean nativeExopackage) {
  }
}
