// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<RCTDeviceEventEmitter> listeners = new CopyOnWriteArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  /** JavaScript's side: a listener gets every event that a module emits, in order. */
  public void addListener(RCTDeviceEventEmitter listener) {
    listeners.add(listener);
  }

  public <T> T getJSModule(Class<T> type) {
    RCTDeviceEventEmitter emitter = (eventName, data) -> {
      for (RCTDeviceEventEmitter listener : listeners) {
        listener.emit(eventName, data);
      }
    };
    return type.cast(emitter);
  }
}
