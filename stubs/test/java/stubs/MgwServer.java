// Stand-in for the MGW web API server, which is not reachable here (see README.md): a small
// certificate authority on 127.0.0.1 that serves MgwApi's four GET paths and answers "status|content",
// status 0 for success, from what it has issued per id and device.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MgwServer {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer server;
  private final int validDays;
  private final int renewDays;
  private final KeyPair caKeys;
  private final X509Certificate caCert;
  private final Map<String, Device> devices = new HashMap<>();

  private static class Device {
    X509Certificate cert;
    boolean installed;
    X509Certificate renewed;
  }

  /**
   * Listens on 127.0.0.1:port (0 for a free port). Certificates are valid for validDays and due for
   * renewal in their last renewDays.
   */
  public MgwServer(int port, int validDays, int renewDays) throws Exception {
    this.validDays = validDays;
    this.renewDays = renewDays;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    caKeys = generator.generateKeyPair();
    caCert = sign(new X500Name("CN=MGW stand-in CA"), caKeys.getPublic().getEncoded());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/MI/api/mgw/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] nameValue = pair.split("=", 2);
      query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
    }
    String path = exchange.getRequestURI().getPath();
    String answer;
    try {
      answer = answer(path.substring(path.lastIndexOf('/') + 1), query);
    } catch (Exception e) {
      answer = "9|" + e;
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private synchronized String answer(String function, Map<String, String> query) throws Exception {
    String id = query.getOrDefault("id", "");
    if (id.isEmpty()) {
      return "1|id is required";
    }
    Device device = devices.computeIfAbsent(id + "|" + query.get("deviceId"), key -> new Device());
    String csr = query.getOrDefault("csr", "");
    switch (function) {
      case "GetFnStatus":
        return "0|" + status(device);
      case "ApplyCert":
        if (!csr.isEmpty()) {
          device.cert = issue(csr);
          device.installed = false;
          device.renewed = null;
        }
        return device.cert == null ? "2|no certificate issued" : "0|" + pem(device.cert);
      case "ReNewCert":
        if (!csr.isEmpty()) {
          if (!device.installed
              || !device.cert.getSerialNumber().equals(new BigInteger(query.get("certSn"), 16))
              || !verifies(device.cert, csr, query.get("sign"))) {
            return "3|renewal refused";
          }
          device.renewed = issue(csr);
        }
        return device.renewed == null ? "2|no certificate issued" : "0|" + pem(device.renewed);
      case "CertInstallComplete":
        if (device.renewed != null) {
          device.cert = device.renewed;
          device.renewed = null;
        } else if (device.cert == null) {
          return "2|no certificate issued";
        }
        device.installed = true;
        return "0|installed";
      default:
        return "4|unknown function " + function;
    }
  }

  private String status(Device device) {
    if (device.cert == null) {
      return "10";
    }
    if (!device.installed) {
      return "20";
    }
    if (device.renewed != null) {
      return "02";
    }
    long left = device.cert.getNotAfter().getTime() - System.currentTimeMillis();
    return left < TimeUnit.DAYS.toMillis(renewDays) ? "01" : "00";
  }

  private X509Certificate issue(String csr) throws Exception {
    PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
    if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
      throw new GeneralSecurityException("CSR signature does not verify");
    }
    return sign(request.getSubject(), request.getSubjectPublicKeyInfo().getEncoded());
  }

  /** Signed with the CA's key; the first, made before caCert, is the CA's own, self-signed. */
  private X509Certificate sign(X500Name subject, byte[] publicKey) throws Exception {
    X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
    long now = System.currentTimeMillis() / 1000 * 1000;
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM).setBit(63),
        new Date(now), new Date(now + TimeUnit.DAYS.toMillis(validDays)), subject,
        SubjectPublicKeyInfo.getInstance(publicKey));
    return new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
  }

  private static boolean verifies(X509Certificate cert, String data, String sign) throws GeneralSecurityException {
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(cert);
    verifier.update(data.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(Base64.getDecoder().decode(sign));
  }

  private static String pem(X509Certificate cert) throws GeneralSecurityException {
    String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8)).encodeToString(cert.getEncoded());
    return "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n";
  }
}
