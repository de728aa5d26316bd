package com.renvolin.network;

import retrofit2.Retrofit;

import okhttp3.OkHttpClient;

public class ApiClient {
    private Retrofit retrofit;
    private OkHttpClient httpClient;
    /**
     * Built eagerly when the class loads; every caller shares this one instance and its
     * OkHttpClient.
     */
    private static ApiClient instance = new ApiClient();
    private ApiClient() {
        httpClient = new OkHttpClient();
        Retrofit.Builder builder = new Retrofit.Builder();
        // The system property mgw.url points the app at another MGW server, such as one on this machine.
        builder.baseUrl(System.getProperty("mgw.url", "https://app.futures.example"));
        builder.addConverterFactory(new StringConverterFactory());
        builder.client(httpClient);
        retrofit = builder.build();
    }
    public static Retrofit getRetrofit() {
        return instance.retrofit;
    }
}
