package com.renvolin.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one Cipher plus fixed key and IV buffers that every call overwrites, so an instance must
 * not be used from two threads at once.
 */
public class AesCipher {

  private enum CipherMode{
    ENCRYPT,
    DECRYPT
  }

  // Algorithem: AES. Cipher Mode: CBC. Padding: PKCS7
  Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  /**
   * The buffer is always 32 bytes, so AES-256 is used whatever key string is passed.
   */
  byte[] key = new byte[32];
  byte[] iv  = new byte[16];

  public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {}

  // return SHA-256 hex Truncated hash string
  public static String sha256Truncated (String password, int Truncated) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(password.getBytes("UTF-8"));
    byte[] d = md.digest();
    StringBuffer hs = new StringBuffer();
    for (byte b : d) {
        hs.append(String.format("%02x", b));
    }

    return Truncated > hs.toString().length() ? hs.toString() : hs.toString().substring(0,Truncated );
  }

  /**
   * @param cipherMode 	- whether to encrypt or decrypt.
   * @param key				- key (UTF-8), at most 32 bytes are used.
   * @param value				- base64-encoded ciphertext to be decrypted or plaintext to be encrypted (UTF-8).
   * @param initVector		- initial vector used by AES (UTF-8), at most 16 bytes are used.
   * @return					- base64-encoded ciphertext or plaintext.
   * @throws UnsupportedEncodingException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  // 根據指定模式，進行 AES 的加解密計算

  private String crypt(String value, String key, CipherMode cipherMode, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

    // Lengths are in UTF-8 bytes, not characters: a 16-character Chinese key is 48 bytes, so only
    // the first 32 are copied. keySizeByte is reused below for the IV length.
    int keySizeByte	= key.getBytes("UTF-8").length;
    int keyCopySizeByte = key.getBytes("UTF-8").length > this.key.length?this.key.length:keySizeByte;
    keySizeByte	= initVector.getBytes("UTF-8").length;
    int iVSizeByte = initVector.getBytes("UTF-8").length > this.iv.length?this.iv.length:keySizeByte;

    Arrays.fill(this.key, (byte) 0);
    Arrays.fill(this.iv, (byte) 0);
    System.arraycopy(key.getBytes("UTF-8"), 0, this.key, 0, keyCopySizeByte);
    System.arraycopy(initVector.getBytes("UTF-8"), 0, this.iv, 0, iVSizeByte);


    SecretKeySpec workKey = new SecretKeySpec(this.key, "AES");
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    String out="";

    if( cipherMode.equals(CipherMode.ENCRYPT)){
      cipher.init(Cipher.ENCRYPT_MODE, workKey, ivParameterSpec);
      // Base64.DEFAULT wraps long lines and adds a trailing newline, so the output should be
      // compared or sent exactly as returned.
      out = Base64.encodeToString(cipher.doFinal((value.getBytes("UTF-8"))), Base64.DEFAULT);
    }

    if( cipherMode.equals(CipherMode.DECRYPT )){
      cipher.init(Cipher.DECRYPT_MODE, workKey, ivParameterSpec);
      // getBytes() and new String use the default charset, UTF-8 on Android, matching encrypt. A
      // wrong key or IV usually shows up as BadPaddingException.
      byte[] plainText = cipher.doFinal(Base64.decode(value.getBytes(), Base64.DEFAULT));
      out = new String(plainText);
    }

    return out;
  }

  public String decrypt(String value, String key, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return this.crypt(value, key, CipherMode.DECRYPT, initVector);
  }

  public String encrypt(String value, String key, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return this.crypt(value, key, CipherMode.ENCRYPT, initVector);


  }
}
