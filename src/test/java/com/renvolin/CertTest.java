/*
 * Drives RNMethodTool end to end against a local MgwServer and the twcalib shadow. start builds
 * the app and queues every emitted event with its data. The helpers turn a login into a future,
 * pop events strictly in order, and decode the installed certificate. The tests cover a first
 * apply and a repeat login, renewal of a certificate already due, PKCS1Sign before and after
 * install, the status route, and failures from a refused id and from a stopped server.
 */
package com.renvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.MgwServer;

/** RNMethodTool as the app makes it, against the MGW and TWCA library stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {
  /**
   * Each entry is {name, data}. event() pops them in order, so a test must consume each event the
   * flow emits, or a later check meets the wrong name.
   */
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
  private MgwServer server;
  private RNMethodTool tool;

  /** ApiClient is built once, so every server of this JVM takes the first one's port. */
  private void start(int validDays, int renewDays) throws Exception {
    // The port of an earlier test's server is reused; the first test gets a free port from 0 and
    // publishes it. For example, mgw.url ending in :5123/ makes the next server bind 5123.
    String url = System.getProperty("mgw.url");
    server = new MgwServer(url == null ? 0 : URI.create(url).getPort(), validDays, renewDays);
    System.setProperty("mgw.url", server.url());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
    host.getReactContext().addListener((name, data) -> events.add(new Object[] {name, data}));
    tool = (RNMethodTool) host.getNativeModule("RNMethodTool");
  }

  @After
  public void stop() {
    // Frees the port so the next test's server can bind the same one.
    server.stop();
  }

  /**
   * Adapts the React promise to a future: resolve completes it with the value, and reject fails it
   * with an Exception whose message is "code message".
   */
  private CompletableFuture<Object> login(String id) {
    CompletableFuture<Object> result = new CompletableFuture<>();
    tool.mobileGatewayAPI(id, "1", new Promise() {
      @Override
      public void resolve(Object value) {
        result.complete(value);
      }

      @Override
      public void reject(String code, String message) {
        result.completeExceptionally(new Exception(code + " " + message));
      }
    });
    return result;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> event(String name) throws InterruptedException {
    // On a 60 s timeout poll gives null, and event[0] then throws NullPointerException, failing
    // the test.
    Object[] event = events.poll(60, TimeUnit.SECONDS);
    assertEquals(name, event[0]);
    return (Map<String, Object>) event[1];
  }

  @SuppressWarnings("unchecked")
  private Map<String, String> deployed() throws InterruptedException {
    Map<String, Object> event = event("CertEvent");
    // The whole event map is the failure message, so a fail status shows its payload.
    assertEquals(event.toString(), "success", event.get("status"));
    return (Map<String, String>) event.get("RSAKey");
  }

  private Map<String, String> apply(String id) throws Exception {
    // apply expects a login that resolves to true, then takes the second step and returns the
    // RSAKey map of the success event.
    assertEquals(true, login(id).get(60, TimeUnit.SECONDS));
    tool.handleTwoFactorResult();
    return deployed();
  }

  private X509Certificate installed() throws Exception {
    // getCert gives plain base64 of the DER encoding, which is decoded here without PEM armour.
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(tool.lib.getCert())));
  }

  private static String format(Date date, String zone) {
    // The time in yyyyMMddHHmmss in the given zone; for example, 16:00 GMT reads as hour 00 of the
    // next day in GMT+8.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setTimeZone(TimeZone.getTimeZone(zone));
    return format.format(date);
  }

  @Test
  public void applyInstallsTheCertificateAndTheNextLoginIsDeployedAtOnce() throws Exception {
    start(365, 30);
    Map<String, String> rsaKey = apply("A123456789");
    // The PIN kept by the module must differ from the id.
    assertNotEquals("A123456789", tool.userPIN);
    X509Certificate cert = installed();
    // HexSN is hexadecimal; read at base 16, it must equal the certificate's serial number.
    assertEquals(cert.getSerialNumber(), new java.math.BigInteger(rsaKey.get("HexSN"), 16));
    assertEquals(format(cert.getNotBefore(), "GMT+8"), rsaKey.get("NotbeforeTaiwan"));
    assertEquals(format(cert.getNotAfter(), "GMT+8"), rsaKey.get("NotafterTaiwan"));
    // getLocalNotbefore(99) must give notBefore in the JVM's default zone, and
    // getLocalNotafter(25) must give an empty string.
    assertEquals(format(cert.getNotBefore(), TimeZone.getDefault().getID()), tool.lib.getLocalNotbefore(99));
    assertEquals("", tool.lib.getLocalNotafter(25));

    // A second login of the same id must emit the same RSAKey map and resolve to false.
    CompletableFuture<Object> again = login("A123456789");
    assertEquals(rsaKey, deployed());
    assertEquals(false, again.get(60, TimeUnit.SECONDS));
  }

  @Test
  public void renewalSignsANewCsrWithTheOldKey() throws Exception {
    // Certificates last 10 days but fall due in their last 30, so each is due for renewal at once;
    // the second apply must yield a new serial.
    start(10, 30);
    String oldSn = apply("B123456789").get("HexSN");
    assertNotEquals(oldSn, apply("B123456789").get("HexSN"));
  }

  @Test
  public void pkcs1SignNeedsAnInstalledCertificate() throws Exception {
    start(365, 30);
    // After login alone no key is loaded, so the first sign must emit statusCode 999.
    login("C123456789").get(60, TimeUnit.SECONDS);
    tool.PKCS1Sign("hello");
    assertEquals("999", event("PKCS1SignEvent").get("statusCode"));

    // The login future has already resolved, so the second step follows directly.
    tool.handleTwoFactorResult();
    deployed();
    tool.PKCS1Sign("hello");
    Map<String, Object> signed = event("PKCS1SignEvent");
    assertEquals("success", signed.get("status"));
    // signValue must be the base64 of the signed text.
    assertEquals(Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP), signed.get("signValue"));
    // The signature must verify as SHA256withRSA under the installed certificate's public key.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(installed());
    verifier.update("hello".getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(java.util.Base64.getDecoder().decode((String) signed.get("signature"))));
  }

  @Test
  public void getFnStatusApiDeploysWithoutTheTwoFactorStep() throws Exception {
    start(365, 30);
    login("D123456789").get(60, TimeUnit.SECONDS);
    // Without handleTwoFactorResult, this must still reach a success CertEvent with a non-empty
    // RSAKey.
    tool.getFnStatusAPI();
    assertFalse(deployed().isEmpty());
  }

  @Test
  public void refusedIdAndNetworkFailureEmitFailAndReject() throws Exception {
    start(365, 30);
    // The server refuses an empty id, so the event must show status fail and the promise must
    // reject.
    CompletableFuture<Object> refused = login("");
    assertEquals("fail", event("CertEvent").get("status"));
    assertRejected(refused);

    // With the server stopped, the request cannot connect, and the event must carry statusCode
    // 999.
    server.stop();
    CompletableFuture<Object> offline = login("E123456789");
    assertEquals("999", event("CertEvent").get("statusCode"));
    assertRejected(offline);
  }

  /**
   * Passes only if the future fails within 60 s. A resolve throws AssertionError, and a timeout
   * lets TimeoutException propagate.
   */
  private static void assertRejected(CompletableFuture<Object> result) throws Exception {
    try {
      result.get(60, TimeUnit.SECONDS);
      throw new AssertionError("resolved");
    } catch (ExecutionException expected) {
      // rejected
    }
  }
}
