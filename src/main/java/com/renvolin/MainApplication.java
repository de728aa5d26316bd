package com.renvolin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.gantix.JailMonkey.d_2;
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
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = Arrays.asList(
              new MainReactPackage(),
              new d_2(),
              new a_2(),
              new com.lewin.capture.a_2(),
              new fr.greweb.reactnativeviewshot.b_2(),
              new cc.rocwang.aescrypto.a_2(),
              new com.learnium.RNDeviceInfo.b_2(),
              new com.reactnativecommunity.netinfo.c_2(),
              new com.marcshilling.idletimer.a_2(),
              new com.reactnativecommunity.asyncstorage.c_2(),
              new org.devio.rn.splashscreen.d_2(),
              new com.oblador.vectoricons.a_2(),
              new com.reactnativecommunity.webview.a_2(),
              new AppReactPackage()
              );
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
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
    SoLoader.init(this, false);
      // Web contents debugging is turned on only when the installed build is marked debuggable.
      if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
  }
}
