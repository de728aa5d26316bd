/*
 * Runs the app's certificate flow by hand. It starts a local MgwServer on a free port and sets
 * mgw.url to its address before MainActivity is built under Robolectric. It then subscribes to the
 * React context, printing every event and queuing its name. For each id it calls mobileGatewayAPI,
 * takes the second step with handleTwoFactorResult when the promise resolves to true, and waits
 * for CertEvent. It then signs the message with PKCS1Sign and waits for PKCS1SignEvent.
 */
package com.renvolin;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.MgwServer;

/**
 * The start (see README.md), run only when named: Robolectric plays Android and this class plays
 * JavaScript, logging in each id of -Did in turn and signing -Dmessage. It prints what JavaScript gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Event names in arrival order; await consumes them, so any names queued before the one awaited
   * are dropped.
   */
  private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();

  @Test
  public void run() throws Exception {
    MgwServer server = new MgwServer(0, 365, 30);
    // Set before the activity is built, so the address is in place when the app starts.
    System.setProperty("mgw.url", server.url());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
    host.getReactContext().addListener((name, data) -> {
      System.out.println(name + " " + data);
      arrived.add(name);
    });
    RNMethodTool tool = (RNMethodTool) host.getNativeModule("RNMethodTool");
    // Splitting with limit -1 keeps empty entries: with no -Did the loop still runs once with an
    // empty id, and "a,,b" gives three ids, the middle one empty.
    for (String id : System.getProperty("id", "").split(",", -1)) {
      tool.mobileGatewayAPI(id, "1", new Promise() {
        @Override
        public void resolve(Object value) {
          System.out.println("promise resolved " + value);
          // Only a Boolean true leads on to the second step; null, false or any other value only
          // prints.
          if (Boolean.TRUE.equals(value)) {
            tool.handleTwoFactorResult();
          }
        }

        @Override
        public void reject(String code, String message) {
          System.out.println("promise rejected " + code + " " + message);
        }
      });
      await("CertEvent");
      tool.PKCS1Sign(System.getProperty("message", ""));
      await("PKCS1SignEvent");
    }
    server.stop();
  }

  private void await(String name) throws InterruptedException {
    // Each poll waits up to 60 s from the last arrival, not from the start; a silent gap ends the
    // wait without failing, and the loop moves on to the next step.
    for (String got = ""; !name.equals(got); ) {
      got = arrived.poll(60, TimeUnit.SECONDS);
      if (got == null) {
        System.out.println("no " + name + " within 60 s");
        return;
      }
    }
  }
}
