/*
 * Declares four GET calls on the MGW server, each relative to the base URL set in ApiClient. Every
 * call sends its params map as URL query parameters and gets the raw response body back as a
 * String through StringConverterFactory.
 */
package com.renvolin.network;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.HashMap;

public interface MgwApi {
    @GET("MI/api/mgw/ApplyCert")
    retrofit2.Call<String> applyCert(@QueryMap HashMap<String, String> params);

    @GET("MI/api/mgw/CertInstallComplete")
    retrofit2.Call<String> certInstallComplete(@QueryMap HashMap<String, String> params);

    @GET("MI/api/mgw/ReNewCert")
    retrofit2.Call<String> renewCert(@QueryMap HashMap<String, String> params);

    @GET("MI/api/mgw/GetFnStatus")
    retrofit2.Call<String> getFnStatus(@QueryMap HashMap<String, String> params);

}
