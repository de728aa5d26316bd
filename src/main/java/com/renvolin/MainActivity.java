/*
 * Hosts the React Native component "renvoLin" and, on a fresh launch, records first-run state in
 * shared preferences. A launch that only brings an existing task forward finishes at once and
 * leaves the preferences untouched.
 */
package com.renvolin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

import java.util.UUID;
import java.util.logging.Logger;

public class MainActivity extends ReactActivity {
    private void initFirstRun() {
    final SharedPreferences prefs = getSharedPreferences("FirstRun", MODE_PRIVATE);
    final SharedPreferences twcaInfoPrefs = getSharedPreferences("TwcaInfo", MODE_PRIVATE);

    final String PREF_FIRST_RUN_DONE_KEY = "First";
    boolean firstRunDone = prefs.getBoolean(PREF_FIRST_RUN_DONE_KEY, false);

    if(!firstRunDone){
        // commit() writes synchronously, so the flag is on disk before the UUID is made. On every
        // later launch firstRunDone is true and the stored uuid is kept.
        prefs.edit().putBoolean(PREF_FIRST_RUN_DONE_KEY, true).commit();
        String uuid = UUID.randomUUID().toString();
        twcaInfoPrefs.edit().putString("uuid",uuid).apply();
    }
    // Runs on every fresh launch, not only the first, clearing any "Running" entry left in
    // TwcaInfo.
    twcaInfoPrefs.edit().remove("Running").commit();
  }  
  private static Logger logger = Logger.getLogger(MainActivity.class.getName()); 

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "renvoLin";
  }

  @Override
  public Resources getResources() {
    final Resources res = super.getResources();
    final Configuration conf = new Configuration();

    // setToDefaults resets fields such as fontScale to 1. Because every call to getResources
    // re-applies it, the user's system font size never scales this activity's text.
    conf.setToDefaults();

    res.updateConfiguration(conf, res.getDisplayMetrics());
    return res;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    org.devio.rn.splashscreen.SplashScreen.show(this);
    super.onCreate(savedInstanceState);

    // The app is already running; this launch only brought it to the front.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      finish();
      return;
    }
    initFirstRun();
  }
}
