// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

/** The core package; its modules serve JavaScript's engine, which is not here. */
public class MainReactPackage implements ReactPackage {
}
