/*
 * Supplies the one React Native host for the process. It sets the JS entry module, turns developer
 * support off and lists every native package the JavaScript side can reach. onCreate initialises
 * SoLoader and opens WebView debugging only in debuggable builds.
 */
package com.renvolin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.gantix.JailMonkey.JailMonkeyPackage;
import com.hanhuizhu.forbidshot.a_2;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * One host for the whole process; getReactNativeHost() hands out this same instance on every call.
   */
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, React Native does not connect to a development server and
          // runs the JavaScript bundle shipped with the app.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Arrays.asList returns a fixed-size list. The AppReactPackage at the end adds
          // RNMethodTool, and a package left out here leaves its native module unreachable from
          // JavaScript.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = Arrays.asList(
              new MainReactPackage(),
              new JailMonkeyPackage(),
              new a_2(),
              new com.lewin.capture.a_2(),
              new fr.greweb.reactnativeviewshot.RNViewShotPackage(),
              new cc.rocwang.aescrypto.a_2(),
              new com.learnium.RNDeviceInfo.RNDeviceInfo(),
              new com.reactnativecommunity.netinfo.NetInfoPackage(),
              new com.marcshilling.idletimer.IdleTimerPackage(),
              new com.reactnativecommunity.asyncstorage.AsyncStoragePackage(),
              new org.devio.rn.splashscreen.SplashScreenReactPackage(),
              new com.oblador.vectoricons.VectorIconsPackage(),
              new com.reactnativecommunity.webview.RNCWebViewPackage(),
              new AppReactPackage()
              );
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          // Name of the JavaScript entry module, index.js.
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader has to be set up before React Native loads its native libraries. The false argument
    // turns off native exopackage loading.
    SoLoader.init(this, false);
      // Reads FLAG_DEBUGGABLE from the installed app's info, so remote inspection of WebView
      // contents is on only in debuggable builds.
      if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
  }
}
