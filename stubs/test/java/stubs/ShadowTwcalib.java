// Stand-in for the native TWCA library libtwcajniV10140U20180601, which cannot be had here (see
// README.md): a Robolectric shadow of the twcalib natives that the app calls, doing their work with
// java.security and BouncyCastle. A keyset is its key (and, once imported, its certificate) sealed with
// AES-GCM under a key derived from the PIN with PBKDF2.
package stubs;

import com.welnotix.crypto.twcalib;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(twcalib.class)
public class ShadowTwcalib {
  private static final int FAILED = 0x9001;
  private static final int WRONG_PASSWORD = 0x9002;
  private static final int WRONG_CERT = 0x9003;
  private static final int NO_KEY = 0x9004;
  private static final SecureRandom RANDOM = new SecureRandom();

  private String csr;
  private String keySet;
  private String signature;
  private X509Certificate cert;
  private PrivateKey key;

  @Implementation
  protected int MakeCSRc(int keySize, String subject, String pin) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(keySize);
      KeyPair pair = generator.generateKeyPair();
      csr = encode(new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pair.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded());
      keySet = seal(pin, pair.getPrivate(), null);
      return 0;
    } catch (Exception e) {
      return FAILED;
    }
  }

  @Implementation
  protected String getCSR() {
    return csr;
  }

  @Implementation
  protected String getKeySet() {
    return keySet;
  }

  @Implementation
  protected int ParseX509Cert(String b64) {
    try {
      cert = parse(b64);
      return 0;
    } catch (Exception e) {
      return FAILED;
    }
  }

  @Implementation
  protected String getCert() throws GeneralSecurityException {
    return encode(cert.getEncoded());
  }

  @Implementation
  protected int ImportCert(String cert, String password, String keySet, int flags) {
    try {
      PrivateKey opened = privateKey(open(password, keySet)[0]);
      X509Certificate imported = parse(cert);
      if (!((RSAKey) imported.getPublicKey()).getModulus().equals(((RSAKey) opened).getModulus())) {
        return WRONG_CERT;
      }
      this.keySet = seal(password, opened, imported);
      return 0;
    } catch (AEADBadTagException e) {
      return WRONG_PASSWORD;
    } catch (Exception e) {
      return FAILED;
    }
  }

  @Implementation
  protected int LoadRSAKey(String keySet, String password) {
    try {
      String[] opened = open(password, keySet);
      cert = parse(opened[1]);
      key = privateKey(opened[0]);
      return 0;
    } catch (AEADBadTagException e) {
      return WRONG_PASSWORD;
    } catch (Exception e) {
      return FAILED;
    }
  }

  @Implementation
  protected int PKCS1Sign(byte[] data) {
    if (key == null) {
      return NO_KEY;
    }
    try {
      Signature signer = Signature.getInstance("SHA256withRSA");
      signer.initSign(key);
      signer.update(data);
      signature = encode(signer.sign());
      return 0;
    } catch (GeneralSecurityException e) {
      return FAILED;
    }
  }

  @Implementation
  protected String getSignature() {
    return signature;
  }

  @Implementation
  protected String getHexSN() {
    return cert.getSerialNumber().toString(16).toUpperCase();
  }

  @Implementation
  protected String getNotbefore() {
    return gmt(cert.getNotBefore());
  }

  @Implementation
  protected String getNotafter() {
    return gmt(cert.getNotAfter());
  }

  @Implementation
  protected int ResetKey() {
    key = null;
    return 0;
  }

  private static String gmt(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(date);
  }

  private static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  private static X509Certificate parse(String b64) throws GeneralSecurityException {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
  }

  private static PrivateKey privateKey(String b64) throws GeneralSecurityException {
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
  }

  /** "salt.sealed", where sealed holds "key.cert" (cert empty before an import). */
  private static String seal(String pin, PrivateKey key, X509Certificate cert) throws GeneralSecurityException {
    String plain = encode(key.getEncoded()) + "." + (cert == null ? "" : encode(cert.getEncoded()));
    byte[] salt = new byte[12];
    RANDOM.nextBytes(salt);
    return encode(salt) + "." + encode(cipher(Cipher.ENCRYPT_MODE, pin, salt).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
  }

  private static String[] open(String pin, String keySet) throws GeneralSecurityException {
    String[] parts = keySet.split("\\.");
    byte[] plain = cipher(Cipher.DECRYPT_MODE, pin, Base64.getDecoder().decode(parts[0]))
        .doFinal(Base64.getDecoder().decode(parts[1]));
    return new String(plain, StandardCharsets.UTF_8).split("\\.", -1);
  }

  private static Cipher cipher(int mode, String pin, byte[] salt) throws GeneralSecurityException {
    byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, salt));
    return cipher;
  }
}
