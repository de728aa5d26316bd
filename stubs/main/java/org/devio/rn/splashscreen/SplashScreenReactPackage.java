// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package org.devio.rn.splashscreen;

import com.facebook.react.ReactPackage;

/** A library's package; its modules need JavaScript's engine, which is not here, so it adds none. */
public class SplashScreenReactPackage implements ReactPackage {
}
