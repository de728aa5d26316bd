// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package d.b.m;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** A package: its native modules (c) and view managers (d); none unless it gives them. */
public interface r {
  default List<NativeModule> c(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  default List<ViewManager> d(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
