// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package d.b.m;

import android.app.Activity;
import android.os.Bundle;

/** The React activity: E() names the main component. */
public abstract class j extends Activity {
  protected String E() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((m) getApplication()).a().getReactContext();
  }
}
