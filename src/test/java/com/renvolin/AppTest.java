/*
 * Robolectric tests of the app's start-up and of AesCipher. Each launch drives MainActivity
 * through setup(), and the checks read the splash dialog, the React host and its module constants,
 * the TwcaInfo preferences and the resource configuration. The last test checks AesCipher round
 * trips, a wrong key, and repeat use of one instance.
 */
package com.renvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.facebook.react.ReactNativeHost;
import com.renvolin.crypto.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * setup() takes the activity through create, start and resume before returning, so whatever the
   * app does at launch has already happened.
   */
  private static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /**
   * Looked up again on each call, so each check sees commits made between launches.
   */
  private static SharedPreferences twcaInfo() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("TwcaInfo", Context.MODE_PRIVATE);
  }

  @Test
  public void launchShowsSplashAndRegistersTheModule() {
    MainActivity activity = launch(null);
    // The latest dialog that Robolectric recorded must still be showing once setup returns.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("renvoLin", activity.getMainComponentName());
    ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
    assertFalse(host.getUseDeveloperSupport());
    RNMethodTool tool = (RNMethodTool) host.getNativeModule("RNMethodTool");
    // The module's constants must map SHORT and LONG to the Toast durations.
    Map<String, Object> constants = tool.getConstants();
    assertEquals(Toast.LENGTH_SHORT, constants.get("SHORT"));
    assertEquals(Toast.LENGTH_LONG, constants.get("LONG"));
  }

  @Test
  public void firstRunWritesTheUuidOnceAndEveryStartClearsRunning() {
    launch(null);
    String uuid = twcaInfo().getString("uuid", null);
    assertNotNull(uuid);
    // Marks a run as in progress; the next launch must remove the key, not just set it to false,
    // since contains is what is checked.
    twcaInfo().edit().putBoolean("Running", true).commit();
    launch(null);
    // The uuid must be unchanged after a second launch, so it may be written only when absent.
    assertEquals(uuid, twcaInfo().getString("uuid", null));
    assertFalse(twcaInfo().contains("Running"));
  }

  @Test
  public void broughtToFrontFinishesAndTouchesNothing() {
    twcaInfo().edit().putBoolean("Running", true).commit();
    // With FLAG_ACTIVITY_BROUGHT_TO_FRONT the activity must finish, leaving Running set and
    // writing no uuid.
    Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    assertTrue(launch(intent).isFinishing());
    assertTrue(twcaInfo().getBoolean("Running", false));
    assertNull(twcaInfo().getString("uuid", null));
  }

  @Test
  public void resourcesKeepTheDefaultFontScale() {
    // The device font scale is set to 2 before launch; the activity's resources must still report
    // 1.
    RuntimeEnvironment.setFontScale(2f);
    assertEquals(1f, launch(null).getResources().getConfiguration().fontScale, 0f);
  }

  @Test
  public void aesCipherDecryptsWhatItEncryptsAndOnlyWithItsKey() throws Exception {
    // The key comes from sha256Truncated with length 32; the IV is a fixed 16-character string.
    String key = AesCipher.sha256Truncated("key", 32);
    String iv = "c81aad89923dd394";
    String sealed = new AesCipher().encrypt("A123456789", key, iv);
    assertEquals("A123456789", new AesCipher().decrypt(sealed, key, iv));
    String other;
    // A wrong key usually breaks the padding and throws; if the padding happens to pass, the text
    // must still differ, so either outcome passes.
    try {
      other = new AesCipher().decrypt(sealed, AesCipher.sha256Truncated("other", 32), iv);
    } catch (javax.crypto.BadPaddingException e) {
      other = null;
    }
    assertNotEquals("A123456789", other);

    // An instance that has already encrypted once must give the same output as a fresh one, here
    // with a key and IV ("short", "iv") shorter than those above.
    AesCipher reused = new AesCipher();
    reused.encrypt("A123456789", key, iv);
    assertEquals(new AesCipher().encrypt("A123456789", "short", "iv"), reused.encrypt("A123456789", "short", "iv"));
  }
}
