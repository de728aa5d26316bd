/*
 * Runs a device-certificate deployment flow for a React Native app, plus PKCS#1 signing with the
 * installed key. mobileGatewayAPI sets up a per-user record in SharedPreferences and queries the
 * server status. Depending on that status, the flow then goes through CSR generation, an apply or
 * renew request, certificate import and an install-complete call, chained through asynchronous
 * Retrofit callbacks. Every outcome is reported to JavaScript as a "CertEvent", through
 * certEventToRN or networkError. The flow shares its state (idCard, uuid, userPIN, gatewayType,
 * returnString) in instance fields, so each step relies on the fields set by the steps before it.
 */
package com.renvolin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renvolin.crypto.AesCipher;
import com.renvolin.network.ApiClient;
import com.renvolin.network.MgwApi;
import com.welnotix.crypto.twcalib;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * One module instance holds the whole flow's state, so a second mobileGatewayAPI call overwrites
 * the fields that callbacks still pending from an earlier run will read.
 */
public class RNMethodTool extends ReactContextBaseJavaModule {
    
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    /**
     * Passed through AesCipher.sha256Truncated(..., 32) to form the key that encrypt, decrypt and
     * PKCS1Sign use for the stored userPIN.
     */
    private static final String aesKEY = "AES_KEY_PLACEHOLDER";
    /**
     * Initialisation vector paired with aesKEY in every AesCipher call in this class.
     */
    private static final String aesIV = "c81aad89923dd394";
    /**
     * Static, so it holds the most recently built module's context, and every event emit goes
     * through it.
     */
    public static ReactContext mContext;
    /**
     * Holds "apply", "renew" or "certEventToRN". makeCsrComponent, loadRSAKeyComponent and
     * handleTwoFactorResult branch on it, and certEventToRN sets it to "certEventToRN" right
     * before it loads the key.
     */
    String gatewayType;
    /**
     * Recreated empty by certEventToRN, then filled by loadRSAKeyComponent. Its size afterwards
     * decides whether the key load is reported as a success.
     */
    HashMap<String, String> rSAKeyMap;
    /**
     * Trail of status codes shown in failure messages. It starts as the two-character status
     * content, and each failing step appends a letter or digit: for example "01", then a CSR
     * failure, gives "011".
     */
    String returnString;
    /**
     * Set only by certEventToRN. PKCS1Sign signs only after a run has reported success.
     */
    Boolean certStatus;
    /**
     * Set by getCertStatus and read by handleTwoFactorResult to decide whether a new CSR must be
     * generated first.
     */
    Boolean needNewCSR;
    MgwApi twcaApi;
    /**
     * Digits allowed in each of the two status characters returned by getFnStatus.
     */
    private static final Set<String> VALID_CODE = new HashSet<String>() {{
        add("0");
        add("1");
        add("2");
    }};
    SharedPreferences twcaSharedPref;
    twcalib lib;
    /**
     * Raw two-character status from getCertStatus, echoed back in every CertEvent.
     */
    String getFnStatusCode;
    String idCard; //身分證字號
    String uuid;
    String userPIN; //金鑰密碼
    private static Logger logger = Logger.getLogger(RNMethodTool.class.getName());
    String signValue;
    
    public RNMethodTool(ReactApplicationContext reactContext){
        super(reactContext);
        mContext = reactContext;
        twcaSharedPref = reactContext.getSharedPreferences("TwcaInfo", Context.MODE_PRIVATE);
        lib = new twcalib();
        // The native library is loaded once here, before any MakeCSRc, ParseX509Cert, LoadRSAKey
        // or signData call made through lib.
        lib.loadLibrary(getReactApplicationContext());
    }
    
    @Override
    public String getName() {
        return "RNMethodTool";
    }
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void mobileGatewayAPI(String id, String callbackID, Promise promise) {
        idCard = id;
        // 不存在, 第一次使用app且尚未佈署憑證元件
        if (!twcaSharedPref.getBoolean(digestId(idCard) + "@exist", false)) {
            // uuid
            String uuid = UUID.randomUUID().toString();
            // 初始化userPIN (隨機產生)
            userPIN = UUID.randomUUID().toString();
    
            // 儲存
            twcaSharedPref.edit().putBoolean(digestId(idCard) + "@exist", true).apply();
            twcaSharedPref.edit().putString(digestId(idCard) + "@uuid", uuid).apply();
            // The random PIN is stored only in encrypted form. If encryption fails, encrypt
            // returns "" and that empty string is what gets stored.
            twcaSharedPref.edit().putString(digestId(idCard) + "@userPIN", encrypt(userPIN)).apply();
        } else {
            // If decryption throws, decrypt returns the stored text unchanged.
            userPIN = decrypt(twcaSharedPref.getString(digestId(idCard) + "@userPIN", ""));
        }
        
        twcaApi = ApiClient.getRetrofit().create(MgwApi.class);
        // Read back here so the field is set both on first use and on later runs.
        uuid = twcaSharedPref.getString(digestId(idCard) + "@uuid", "");
        logger.info(uuid);

        // Clears the results of any earlier run, so failure codes from one run do not leak into
        // the next.
        returnString = "";
        getFnStatusCode = "";
        certStatus = false;

        twcaSharedPref.getBoolean("Running", false);
        // 標記流程執行中
        twcaSharedPref.edit().putBoolean("Running", true).commit();
        getCertStatus(promise);
    }

    /**
     * Asks the server for the status string "code|content" and settles the promise. It resolves
     * false for "00" (already deployed, after emitting a success CertEvent), resolves true when
     * work remains, and rejects otherwise. For example, "0|12" gives needNewCSR true and
     * gatewayType "apply"; "0|02" gives needNewCSR false and "renew"; "0|20" gives needNewCSR
     * false and "apply".
     */
    public void getCertStatus(Promise promise)
    {
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("id", idCard);
        apiParams.put("deviceType", "GP");
        apiParams.put("deviceId", uuid);

        twcaApi.getFnStatus(apiParams).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String msg;
                if (t instanceof SocketTimeoutException) {
                    msg = "網路連線逾時！";
                } else if (t instanceof IOException) {
                    msg = "網路連線失敗，請檢查網路！";
                } else {
                    msg = "伺服器問題，請稍後再試！";
                }

                networkError(999, "", msg);
                promise.reject("-1", String.format("getFnStatus network fail, response: \"%s\"", msg));
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP status == 200
                if (response.isSuccessful()) {
                    // split takes a regex, so the pipe is escaped to split on a literal "|".
                    String [] apiResponse = response.body().split("\\|");
                    if(apiResponse.length < 2) {
                        returnString = "G"; //get cert status failed
                        HashMap<String, String> content = new HashMap<>();
                        certEventToRN(false, "", "", content);
                        promise.reject("-1", "getFnStatus fail, response: \"\"");
                        return;
                    }
                    String statusCode = apiResponse[0];
                    String content = apiResponse[1];
                    if (statusCode.equals("0")) {
                        // At least two characters are needed before the substring(1,2) call below.
                        if(content.length() < 2 ) {
                            returnString = "G"; //get cert status failed
                            HashMap<String, String> tmphm = new HashMap<>();
                            certEventToRN(false, "", "", tmphm);
                            promise.reject("-1", "getFnStatus fail, response: \"\"");
                            return;
                        }
                        returnString = content;
                        getFnStatusCode = content;
                        String firstChar = content.substring(0, 1);
                        String secondChar = content.substring(1,2);
                        // Both characters must be 0, 1 or 2. Anything else, such as "3x", is
                        // treated as a failed status.
                        if(VALID_CODE.contains(firstChar) && VALID_CODE.contains(secondChar)) {
                            if(content.equals("00")) {
                                HashMap<String, String> tmphm = new HashMap<>();
                                // "目前已完成元件佈署，可執行數位簽章功能Component"
                                certEventToRN(true, statusCode, "", tmphm);
                                promise.resolve(false);
                            }else {
                                if(firstChar.equals("0")) {
                                    // For a first character of "0", a second character of "1"
                                    // means a fresh CSR is needed before renewing, while "2" means
                                    // renewal goes ahead without one.
                                    needNewCSR = secondChar.equals("1");
                                    gatewayType = "renew";
                                }
                                else if (firstChar.equals("1") || firstChar.equals("2")) {
                                    // For a first character of "1" or "2", "1" means a CSR is
                                    // needed before applying, while "2" means applying without
                                    // one.
                                    needNewCSR = firstChar.equals("1");
                                    gatewayType = "apply";
                                }
                                // No event is emitted here. JavaScript is expected to call
                                // handleTwoFactorResult next, which uses needNewCSR and
                                // gatewayType.
                                promise.resolve(true);
                            }
                        }
                        else {
                            returnString = "G"; //get cert status failed
                            HashMap<String, String> tmphm = new HashMap<>();
                            certEventToRN(false, "", "", tmphm);
                            promise.reject("-1", "getFnStatus fail, response: \"\"");
                            return;
                        }
                    }
                    else {
                        returnString = "G"; //get cert status failed
                        HashMap<String, String> tmphm = new HashMap<>();
                        certEventToRN(false, "", "", tmphm);
                        promise.reject("-1", "getFnStatus fail, response: \"\"");
                        return;
                    }
                }
                // HTTP status != 200
                else {
                    // On a non-2xx reply, both networkError and the promise rejection report the
                    // HTTP status.
                    returnString = "G"; //get cert status failed
                    int httpStatus = response.code();
                    String errorBody= errorBodyString(response);
                    networkError(httpStatus, errorBody, "");
                    promise.reject("-1", String.format("getFnStatus network fail, response: \"%d\"", httpStatus));
                }
            }
        });
    }

    /**
     * Same status request as getCertStatus, but with no promise: it moves straight on to CSR
     * generation, renewal or application, depending on the two status characters.
     */
    public void getFnStatusAPI() {
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("id", idCard);
        apiParams.put("deviceType", "GP");
        apiParams.put("deviceId", uuid);

        twcaApi.getFnStatus(apiParams).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String msg;
                if (t instanceof SocketTimeoutException) {
                    msg = "網路連線逾時！";
                } else if (t instanceof IOException) {
                    msg = "網路連線失敗，請檢查網路！";
                } else {
                    msg = "伺服器問題，請稍後再試！";
                }

                networkError(999, "", msg);
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP status == 200
                if (response.isSuccessful()) {
                    String [] apiResponse = response.body().split("\\|");
                    // Combined guard: it rejects a reply without a pipe, and a "0" status whose
                    // content is too short for the two substring calls below.
                    if(apiResponse.length < 2 || (apiResponse[0].equals("0") && apiResponse[1].length() < 2)) {
                        returnString = "G"; //get cert status failed
                        certEventToRN(false, "", "", new HashMap<>());
                        return;
                    }
                    String statusCode = apiResponse[0];
                    String content = apiResponse[1];
                    HashMap<String, String> tmphm;
                    if (statusCode.equals("0")) {
                        returnString = content;
                        // 第一個參數
                        String firstChar = content.substring(0, 1);
                        // 第二個參數
                        String secondChar = content.substring(1, 2);

                        logger.info("第一關參數： " + firstChar);
                        if (firstChar.equals("0")) {
                            logger.info("第二關參數： " + secondChar);

                            if (secondChar.equals("0")) {
                                // "目前已完成元件佈署，可執行數位簽章功能Component"
                                tmphm = new HashMap<>();
                                certEventToRN(true, statusCode, "", tmphm);
                            } else if (secondChar.equals("1")) {
                                gatewayType = "renew";
                                // A status of "01" first builds a CSR, and makeCsrComponent
                                // continues the renewal through loadRSAKeyComponent.
                                makeCsrComponent();
                            } else if (secondChar.equals("2")) {
                                // renew
                                reNewCertAPI("", "", "");
                            }

                        } else if (firstChar.equals("1")) {
                            gatewayType = "apply";
                            // 執行compCSR
                            makeCsrComponent();
                        } else if (firstChar.equals("2")) {
                            // apply
                            applyCertAPI("");
                        }


                    } else {
                        returnString = "G"; //get cert status failed
                        tmphm = new HashMap<>();
                        certEventToRN(false, statusCode, "", tmphm);
                    }
                }
                // HTTP status != 200
                else {
                    int httpStatus = response.code();
                    String errorBody= errorBodyString(response);
                    networkError(httpStatus, errorBody, "");
                }
            }
        });
    }
    
    /*
     * makeCSRc 產生CSR(Certificate Signing Request)
     * SN: CN=SubjectX500String
     * userPIN: 金鑰密碼
     */
    private void makeCsrComponent() {
        // A 2048-bit key pair is requested.
        int keysize = 1024 * 2;

        // The subject is "CN=" followed by the id, and the generated key is protected with the
        // stored userPIN.
        int ret = lib.MakeCSRc(keysize, "CN=" + idCard, userPIN);
        
        if( ret == 0 ) {
            //取得生成的CSR
            String csr = lib.getCSR();

            //保存金鑰組，供匯入憑證時使用
            String pk = lib.getKeySet();
            // This keyset must survive until the certificate arrives, because importCertComponent
            // reads it back under the same key.
            twcaSharedPref.edit().putString(digestId(idCard) + "@KEY_makeCSRcPK", pk).apply();

            // For renewal, the CSR is not sent directly. It is signed with the currently installed
            // key first, through loadRSAKeyComponent and pKCS1SignComponent.
            if(gatewayType.equals("apply")) {
                // 申請時以CSR往主機申請憑證
                applyCertAPI(csr);
            }
            else if(gatewayType.equals("renew")){
                // 換發憑證必須先載入金鑰資訊
                loadRSAKeyComponent(csr);
            }
        }
        else {
            // 產生CSR失敗時才會發出
            returnString = returnString + "1";
            // "1" is appended to returnString to mark a CSR failure, and the native return code
            // becomes the event's statusCode.
            HashMap<String, String> tmphm = new HashMap<>();
            certEventToRN(false, String.valueOf(ret), "", tmphm);
        }
    }
    
    /**
     * Turns a PEM certificate from the server into the installed key. For "-----BEGIN
     * CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----", split("-----") gives ["", "BEGIN
     * CERTIFICATE", "\nMIIB...\n", "END CERTIFICATE"], so index 2 holds the Base64 body. Content
     * without at least two "-----" markers throws here.
     */
    private void importCertComponent(String content) {
        logger.info("ParseX509Cert");
        //Delete the parts before and after excluding PEM
        String b64data = content.split("-----")[2];
        //Clear \n and \r
        b64data = b64data.replaceAll("\r|\n", "");
        // ParseX509Cert receives the Base64 text with its line breaks stripped by the replaceAll
        // above.
        int ret = lib.ParseX509Cert(b64data);
        if( ret==0 ) {
            String cert = lib.getCert();

            logger.info("importCertComponent");
            //從 sharedPreference 取出 makeCSRc 時保存的金鑰組
            String makeCsrcPK = twcaSharedPref.getString(digestId(idCard) + "@KEY_makeCSRcPK", "");
            // The parsed certificate is combined with the keyset saved by makeCsrComponent and the
            // user PIN.
            int ret1 = lib.ImportCert(cert, userPIN, makeCsrcPK, 4096);
            if (ret1 == 0) {
                // 取得 ImportCert 的 pk keyset
                String pk = lib.getKeySet();
                //保留此 pk keyset，供後續使用
                twcaSharedPref.edit().putString(digestId(idCard) + "@KEY_importCertPK", pk).apply();
                // The server is told the install finished only after the keyset is stored; its
                // reply emits the final CertEvent.
                certInstallCompleteAPI();
                
            } else {
                // "3" marks an ImportCert failure and "P" (below) a certificate parse failure.
                returnString = returnString + "3";
                HashMap<String, String> tmphm = new HashMap<>();
                certEventToRN(false, String.valueOf(ret1), "", tmphm);
            }
        }else{
            returnString = returnString + "P";
            HashMap<String, String> tmphm = new HashMap<>();
            certEventToRN(false, String.valueOf(ret), "", tmphm);
        }
    }

    /**
     * Signs the CSR text with the currently loaded key and sends the CSR, the signature and the
     * key's hex serial to the renew endpoint.
     */
    private void pKCS1SignComponent(String signValue) {
        int ret = lib.signData(signValue);
        String signature;
        if (ret == 0) {
            signature = lib.getSignature();
            //使用 signature 呼叫主機reNew
            reNewCertAPI(signValue, signature, lib.getHexSN());
            // reNewCertAPI only enqueues the request, so the key is reset right after sending, not
            // after the reply.
            lib.ResetKey();
        } else {
            // "2" marks a signing failure.
            returnString = returnString + "2";
            HashMap<String, String> tmphm = new HashMap<>();
            certEventToRN(false, String.valueOf(ret), "", tmphm);
        }
    }
    
    /*
     * ldRSAKey 載入 RSA Key 元件
     * keyset: ImportCert 傳回之keyset
     * userPIN: 金鑰密碼
     */
    private void loadRSAKeyComponent(String csr) {
        logger.info("loadRSAKeyComponent");
        String b64data = twcaSharedPref.getString(digestId(idCard) + "@KEY_importCertPK", "");
        int ret = lib.LoadRSAKey(b64data, userPIN);
        if (ret == 0) {
            // The keyset loaded here is the one ImportCert stored, so renewal assumes a
            // certificate was installed earlier.
            if(gatewayType.equals("renew")) {
                // 執行簽章
                pKCS1SignComponent(csr);
            }
            else if(gatewayType.equals("certEventToRN")) {
                String hexSN = lib.getHexSN();
                rSAKeyMap.put("HexSN", hexSN);

                String notbeforeTaiwan = lib.getLocalNotbefore(1+7);
                rSAKeyMap.put("NotbeforeTaiwan", notbeforeTaiwan);

                String notafterTaiwan = lib.getLocalNotafter(1+7);
                rSAKeyMap.put("NotafterTaiwan", notafterTaiwan);
            }
        } else {
            int statusCode = ret;
            // In "renew" mode a load failure ends the flow with "L". In "certEventToRN" mode it
            // replaces returnString with the return code, which certEventToRN then shows in its
            // failure text.
            if(gatewayType.equals("renew")) {
                returnString = returnString + "L";
                HashMap<String, String> tmphm = new HashMap<>();
                certEventToRN(false, String.valueOf(statusCode), "", tmphm);
            }else if(gatewayType.equals("certEventToRN")){
                returnString = String.valueOf(statusCode);
                logger.info("returnString: " + returnString);
            }
        }
    }

    /**
     * Builds and emits the final CertEvent. A failure message combines the code trail and the
     * status, for example returnString "12P" and statusCode "-5" give "[12P][-5]匯入失敗", with
     * failMsg appended after a comma when non-empty. On success it also loads the key and reports
     * its serial and dates.
     */
    public void certEventToRN(Boolean certStatus, String statusCode, String failMsg, HashMap<String, String> contentMap) {
        logger.info("certEventToRN");
        this.certStatus = certStatus;
        String message;
        if (this.certStatus) {
            message = "匯入成功";
        } else {
            message = "[" + (returnString) + "][" + statusCode + "]匯入失敗"
                    + (failMsg.length() > 0 ? "," + failMsg : "");
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("status", this.certStatus ? "success" : "fail");
        params.putString("statusCode", statusCode);
        params.putString("getFnStatusCode", getFnStatusCode);
        // Every call in this class passes an empty map, so no "content" entry is added.
        if (contentMap.size() > 0) {
            params.putMap("content", (WritableMap) contentMap);
        }
        // These two assignments must come before loadRSAKeyComponent, so that it takes the
        // map-filling branch and writes into an empty map.
        gatewayType = "certEventToRN";
        rSAKeyMap = new HashMap<>();

        WritableMap loadRSAKey =Arguments.createMap();
        if (this.certStatus) { //僅當匯入憑證成功時，執行loadRSAKey()
            loadRSAKeyComponent("");
            for (String key : rSAKeyMap.keySet()) {
                loadRSAKey.putString(key, rSAKeyMap.get(key));
            }
            // The key load counts as a success only if LoadRSAKey succeeded and filled the map.
            if (rSAKeyMap.size() > 0) {
                message += ",載入金鑰資訊成功";
                params.putString("loadRSAKey", "success");
            } else {
                message += ",載入金鑰資訊失敗。(" + (returnString) + ")";
                params.putString("loadRSAKey", "fail");
            }
        }

        params.putMap("RSAKey",loadRSAKey);
        params.putString("message", message);
        logger.info("CertEvent payload: " + params.toString());
        // Event name shared with networkError, so JavaScript handles both kinds of outcome in one
        // listener.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CertEvent", params);

        // Clears the in-progress flag set by mobileGatewayAPI.
        twcaSharedPref.edit().remove("Running").commit();
    }

    /**
     * Last server step after a successful import. A "0" status emits the success CertEvent, which
     * also loads the installed key. Any other reply ends with "C" appended to returnString.
     */
    private void certInstallCompleteAPI()
    {
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("id", idCard);
        apiParams.put("deviceType", "GP");
        apiParams.put("deviceId", uuid);
        
        twcaApi.certInstallComplete(apiParams).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String msg;
                if (t instanceof SocketTimeoutException) {
                    msg = "網路連線逾時！";
                } else if (t instanceof IOException) {
                    msg = "網路連線失敗，請檢查網路！";
                } else {
                    msg = "伺服器問題，請稍後再試！";
                }
                
                networkError(999, "", msg);
            }
            
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP status == 200
                if (response.isSuccessful()) {
                    String [] apiResponse = response.body().split("\\|");
                    if(apiResponse.length < 2) {
                        returnString = returnString + "C"; //cert install complete failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> content = new HashMap<>();
                        // A reply without a pipe puts the whole body into failMsg, with statusCode
                        // "-1".
                        certEventToRN(false, "-1", "certInstallComplete: "+response.body(), content);
                        return;
                    }
                    String statusCode = apiResponse[0];
                    String content = apiResponse[1];
                    //Status == 0 成功
                    if (statusCode.equals("0")) { //Install complete success
                        // Cert完成
                        HashMap<String, String> tmphm = new HashMap<>();
                        certEventToRN(true, statusCode, "", tmphm);
                    }
                    else {
                        returnString = returnString + "C"; //cert install complete failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> tmphm = new HashMap<>();
                        certEventToRN(false, statusCode, "", tmphm);
                    }
                }
                // HTTP status != 200
                else {
                    int httpStatus = response.code();
                    String errorBody= errorBodyString(response);
                    networkError(httpStatus, errorBody, "");
                }
            }
        });
    }

    /**
     * Requests a renewed certificate. The three arguments are empty when the status said no new
     * CSR was needed, and filled from pKCS1SignComponent otherwise.
     */
    private void reNewCertAPI(String message, String signature, String hexSN)
    {
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("id", idCard);
        apiParams.put("deviceType", "GP");
        apiParams.put("deviceId", uuid);
        apiParams.put("csr", message);
        apiParams.put("sign", signature);
        apiParams.put("certSn", hexSN);
        
        twcaApi.renewCert(apiParams).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String msg;
                if (t instanceof SocketTimeoutException) {
                    msg = "網路連線逾時！";
                } else if (t instanceof IOException) {
                    msg = "網路連線失敗，請檢查網路！";
                } else {
                    msg = "伺服器問題，請稍後再試！";
                }
                
                networkError(999, "", msg);
            }
            
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP status == 200
                if (response.isSuccessful()) {
                    String [] apiResponse = response.body().split("\\|");
                    if(apiResponse.length < 2) {
                        returnString = returnString + "R"; //renew cert failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> content = new HashMap<>();
                        certEventToRN(false, "-1", "renewCert: "+response.body(), content);
                        return;
                    }
                    String statusCode = apiResponse[0];
                    String content = apiResponse[1];
                    //Status == 0 成功, 繼續匯入憑證
                    if (statusCode.equals("0")) {
                        // Receive New Cert
                        importCertComponent(content);
                    } else {
                        returnString = returnString + "R"; //renew cert failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> tmphm = new HashMap<>();
                        certEventToRN(false, statusCode, "", tmphm);
                    }
                }
                // HTTP status != 200
                else {
                    int httpStatus = response.code();
                    String errorBody= errorBodyString(response);
                    networkError(httpStatus, errorBody, "");
                }
            }
        });
    }

    /**
     * Requests a new certificate. The CSR is empty when the status said no new CSR was needed.
     */
    private void applyCertAPI(String message)
    {
        logger.info("applyCertAPI");
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("id", idCard);
        apiParams.put("deviceType", "GP");
        apiParams.put("deviceId", uuid);
        // The passwd field is always sent, as an empty string.
        apiParams.put("passwd", "");
        apiParams.put("csr", message);
        
        twcaApi.applyCert(apiParams).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String msg;
                if (t instanceof SocketTimeoutException) {
                    msg = "網路連線逾時！";
                } else if (t instanceof IOException) {
                    msg = "網路連線失敗，請檢查網路！";
                } else {
                    msg = "伺服器問題，請稍後再試！";
                }
                
                networkError(999, "", msg);
            }
            
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP status == 200
                if (response.isSuccessful()) {
                    String [] apiResponse = response.body().split("\\|");
                    if(apiResponse.length < 2) {
                        returnString = returnString + "A"; //apply cert failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> content = new HashMap<>();
                        certEventToRN(false, "-1", "applyCertAPI: "+response.body(), content);
                        return;
                    }
                    String statusCode = apiResponse[0];
                    String content = apiResponse[1];
                    //Status == 0 成功, 繼續匯入憑證
                    if (statusCode.equals("0")) { //Apply cert success
                        // Receive New Cert
                        importCertComponent(content);
                    }
                    else {
                        returnString = returnString + "A"; //apply cert failed
                        // Cert Fail, 結束流程
                        HashMap<String, String> tmphm = new HashMap<>();
                        // Unlike renewal, the failure content from the server is passed on as
                        // failMsg and shown after the failure text.
                        certEventToRN(false, statusCode, content, tmphm);
                    }
                }
                // HTTP status != 200
                else {
                    int httpStatus = response.code();
                    String errorBody= errorBodyString(response);
                    networkError(httpStatus, errorBody, "");
                }
            }
        });
    }
    
    @ReactMethod
    public void PKCS1Sign(String message) {
        int statusCode;
        String status = "fail";
        String msg = "";
        String signature = "";
        WritableMap params = Arguments.createMap();
        if (certStatus){
            //The PIN is stored encrypted in SharedPreferences on first use
            //The digested id is used as the key prefix to obtain it
            String cryptoPIN =twcaSharedPref.getString(digestId(idCard) + "@userPIN", "");
            try {
                // If decryption throws, the stack trace is printed and userPIN keeps whatever
                // value it already had.
                userPIN = new AesCipher().decrypt(cryptoPIN, AesCipher.sha256Truncated(aesKEY, 32), aesIV);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            String b64data = twcaSharedPref.getString(digestId(idCard) + "@KEY_importCertPK", "");
            int ret = lib.LoadRSAKey(b64data, userPIN);
            if (ret == 0){
                // The serial number is added as soon as the key loads, even if the signing below
                // fails.
                params.putString("HexSN", lib.getHexSN());
                int ret2 = lib.signData(message);

                if (ret2 == 0) {
                    signature = lib.getSignature();
                }
                status = (ret2 == 0) ? "success" : "fail";
                statusCode = ret2;
                // A LoadRSAKey failure is reported as "4.5.<code>" (below) and a signData failure
                // as "4.7.<code>", so JavaScript can tell the two apart.
                msg = (ret2 == 0) ? "簽章成功" : "簽章失敗(4.7." + ret2 + ")";
            }else {
                statusCode = ret;
                msg = "簽章失敗(4.5." + ret + ")";
            }
        }else {
            statusCode = 999;
            msg = "簽章失敗，請確認憑證。";
        }
        params.putString("status", status);
        params.putString("statusCode", String.valueOf(statusCode));
        params.putString("message", msg);
        params.putString("signature", signature);
        // Echoes the signed message in Base64 without line breaks, built from the platform default
        // charset's bytes.
        params.putString("signValue", Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
        
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PKCS1SignEvent", params);
        
        // The loaded key is reset after every call, whatever the outcome.
        lib.ResetKey();
    }

    /**
     * Emits a failure CertEvent for transport or HTTP errors, with an empty RSAKey map and a
     * default message when msg is empty. It also clears the Running flag, so it ends the flow just
     * as certEventToRN does.
     */
    public void networkError(int httpStatus, String errorBody, String msg) {
        WritableMap params = Arguments.createMap();
        msg = msg.length() > 0 ? msg : "伺服器異常，請稍後再試。\n若持續異常，請通知客服人員。";
        params.putMap("RSAKey",  Arguments.createMap());
        params.putString("status", "fail");
        params.putString("statusCode", String.valueOf(httpStatus));
        params.putString("errorCode", errorBody);
        params.putString("message", msg);

        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CertEvent", params);

        twcaSharedPref.edit().remove("Running").commit();
    }

    /**
     * Returns the HTTP error body, or "" if reading it fails.
     */
    private String errorBodyString(Response<String> response) {
        try {
            return response.errorBody().string();
        } catch (IOException e1) {
            e1.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the input unchanged if decryption fails.
     */
    private String decrypt(String data) {
        try {
            return new AesCipher().decrypt(data, AesCipher.sha256Truncated(aesKEY, 32), aesIV);
        } catch (Exception e1) {
            e1.printStackTrace();
            return data;
        }
    }

    /**
     * Returns "" if encryption fails.
     */
    private String encrypt(String data) {
        try {
            return new AesCipher().encrypt(data, AesCipher.sha256Truncated(aesKEY, 32), aesIV);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return "";
    }

    /**
     * Second stage of mobileGatewayAPI, meant for after its promise resolves true. For example,
     * status "01" sets needNewCSR, so a CSR is built and the renewal continues; status "02" calls
     * renewal with empty fields; and status "20" applies with an empty CSR.
     */
    @ReactMethod
    public void handleTwoFactorResult()
    {
        if(needNewCSR)
        {
            makeCsrComponent();
        }
        else
        {
            if(gatewayType.equals("renew")) {
                reNewCertAPI("", "", "");
            }
            else // gatewayType.equals("apply")
            {
                applyCertAPI("");
            }
        }
    }

    /**
     * Hashes the id with SHA-256 into 64 lowercase hex characters, used as the preference key
     * prefix. If the algorithm is missing, the raw id is used instead. getBytes() uses the
     * platform default charset.
     */
    private String digestId(String id) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return bytes2Hex(messageDigest.digest(id.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return id;
        }
    }

    private String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for(byte b : bytes) {
            // Masking with 255 stops sign extension: byte -1 becomes 255, which formats as "ff".
            // Each byte gives exactly two digits, for example 10 becomes "0a".
            sb.append(String.format("%02x", b & 255));
        }

        return sb.toString();
    }
}
