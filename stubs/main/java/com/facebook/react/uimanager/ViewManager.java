// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
