/*
 * Java front for a native library. loadLibrary loads it once per process, and the native methods
 * declared here can be linked only after it has returned 0. getLocalNotbefore and getLocalNotafter
 * take the GMT times from the native getters and convert them to a chosen hour offset through
 * formatLocalTime.
 */
package com.welnotix.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

  public class twcalib {
    private String libraryName;
    /**
     * loadLibrary returns this value when loading fails. It is public, so callers can compare a
     * result against it.
     */
    public int loadErrorCode;
    /**
     * Static, so one successful load is shared by every instance. Nothing resets it.
     */
    public static boolean libraryLoaded = false;

    public twcalib() {
        this.libraryName = "twcajniV10140U20180601";
        this.loadErrorCode = 36868;
    }

    public int loadLibrary(Context context) {
        // A repeat call after a successful load returns 0 without loading again.
        if (libraryLoaded) {
            return 0;
        } else {
            try {
                // The runtime maps the name to the file lib<name>.so and looks for it in the app's
                // native library directories.
                System.loadLibrary(this.libraryName);
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.d("TWCA", "load Exception," + e.getMessage());
                return this.loadErrorCode;
            }

            libraryLoaded = true;
            return 0;
        }
    }

    public native int authentication(String password);

    public native int setHashType(int hashType);

    public native int getHashType();

    public native int MakeCSRc(int keySize, String subject, String pin);

    public native String getCSR();

    public native String getCert();

    public native int ImportCert(String cert, String password, String keySet, int flags);

    public native int generateSessionKey(String password);

    public native int importSessionKey(String sessionKey, String password);

    public native int sessionEncrypt(byte[] plain);

    public native int sessionDecrypt(String cipherText);

    public native String getSessionEncryptData();

    public native byte[] getSessionDecryptData();

    public native int PKCS7Sign(byte[] data, int flags);

    public native String getP7Signature();

    public native int PKCS7VerifyAndDecrypt(byte[] data, String password);

    public native byte[] getDecryptedPlain();

    public native String getSessionKey();

    public native int ChangePIN(String keySet, String oldPin, String newPin);

    public native int ResetKey();

    public native int LoadRSAKey(String keySet, String password);

    public native int PKCS1Sign(byte[] data);

    public native int PKCS1SignFromHash(byte[] hash);

    public native String getSignature();

    public native int PKCS1Verify(byte[] data, String signature, String cert);

    public native String getCN();

    public native String getSN();

    public native String getHexSN();

    public native String getKeySet();

    public native String getNotbefore();

    public native String getNotafter();

    public native String getIssuer();

    public native String getSubject();

    public native String getCertPolicyOID();

    public native String getKeyUsage();

    public native String getVersion();

    public native int ParseX509Cert(String cert);

    private native void setDeviceKey(String deviceKey);

    private native int MakePKCS10(byte[] subject, byte[] publicKey, byte[] privateKey, byte[] modulus, byte[] exponent, byte[] attributes, byte[] extensions, byte[] signature, int keySize, String password, String keySet);

    private static native byte[] genM2Key(byte[] seed);

    public native byte[] md5(byte[] data);

    public native byte[] sha1(byte[] data);

    public native byte[] sha2(byte[] data, int bits);

    public int signData(String data) {
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android. The
        // status from PKCS1Sign is passed back unchanged.
        return this.PKCS1Sign(data.getBytes());
    }

    // Converts a GMT "yyyyMMddHHmmss" time to the given hour offset; 99 means the device's time zone.
    @SuppressLint({"SimpleDateFormat"})
    private String formatLocalTime(String gmtTime, int timeZoneOffset) {
        try {
            SimpleDateFormat gmtFormat;
            Date date;
            SimpleDateFormat localFormat;
            // Offsets from -24 to 24 hours and the value 99 are accepted. Anything else throws
            // below and, like a parse failure, ends in the catch, which returns an empty string.
            if (Math.abs(timeZoneOffset) <= 24 || timeZoneOffset == 99) {
                gmtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                // The input is always read as GMT, whatever the device zone is.
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = gmtFormat.parse(gmtTime);
                localFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone timeZone = TimeZone.getDefault();
                if (timeZoneOffset == 99) {
                    timeZone = TimeZone.getDefault();
                } else if (timeZoneOffset >= 0) {
                    timeZone = TimeZone.getTimeZone("GMT+" + timeZoneOffset);
                } else {
                    // A negative offset already carries its minus sign, so -5 gives "GMT-5".
                    timeZone = TimeZone.getTimeZone("GMT" + timeZoneOffset);
                }

                localFormat.setTimeZone(timeZone);
                return localFormat.format(date);
            } else {
                throw new Exception("Time Zone out of bounds");
            }
        } catch (Exception e) {
            Log.e("TWCA", "getLocalTime Exception", e);
            return "";
        }
    }

    public String getLocalNotbefore(int timeZoneOffset) {
        String notBefore = this.getNotbefore();
        // Returns the certificate's start time in the chosen zone. It returns "" when either the
        // offset or the native time string can't be used.
        return this.formatLocalTime(notBefore, timeZoneOffset);
    }

    public String getLocalNotafter(int timeZoneOffset) {
        String notAfter = this.getNotafter();
        return this.formatLocalTime(notAfter, timeZoneOffset);
    }
}
