// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react;

/** The React application: it gives its host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
