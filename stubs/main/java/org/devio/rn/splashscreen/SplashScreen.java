// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** The splash screen library. */
public class SplashScreen {
  /** Shows a plain splash dialog over the activity. */
  public static void show(Activity activity) {
    Dialog splash = new Dialog(activity);
    splash.setContentView(new View(activity));
    splash.show();
  }
}
