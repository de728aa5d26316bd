// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** The React activity: getMainComponentName() names the main component. */
public abstract class ReactActivity extends Activity {
  protected String getMainComponentName() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }
}
