package com.renvolin.network;

import g.m;

import okhttp3.OkHttpClient;

public class ApiClient {
    private m retrofit;
    private OkHttpClient httpClient;
    /**
     * Built eagerly when the class loads; every caller shares this one instance and its
     * OkHttpClient.
     */
    private static ApiClient instance = new ApiClient();
    private ApiClient() {
        httpClient = new OkHttpClient();
        m.b_2 builder = new m.b_2();
        builder.b("https://app.futures.example");
        builder.a(new StringConverterFactory());
        builder.f(httpClient);
        retrofit = builder.d();
    }
    public static m getRetrofit() {
        return instance.retrofit;
    }
}
