package com.renvolin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.facebook.soloader.SoLoader;
import com.gantix.JailMonkey.d_2;
import com.hanhuizhu.forbidshot.a_2;

import d.b.m.b0.b_2;
import d.b.m.m;
import d.b.m.q;
import d.b.m.r;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements m {

  /**
   * One host for the whole process; a() hands out this same instance on every call.
   */
  private final q mReactNativeHost =
      new q(this) {
        @Override
        public boolean k() {
          return false;
        }

        @Override
        protected List<r> g() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<r> packages = Arrays.asList(
              new b_2(),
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
        protected String e() {
          return "index";
        }
      };

  @Override
  public q a() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.f(this, false);
      // Web contents debugging is turned on only when the installed build is marked debuggable.
      if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
  }
}
