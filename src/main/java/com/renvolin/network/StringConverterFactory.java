package com.renvolin.network;

import g.e_2;
import g.m;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class StringConverterFactory extends e_2.a_2 {
    /**
     * No charset is given, so OkHttp encodes request strings as UTF-8 and adds that charset to the
     * header.
     */
    private static final MediaType PLAIN_TEXT = MediaType.parse("text/plain");
    @Override
    public e_2<?, RequestBody> a(
            Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, m retrofit) {
        // Matches only String itself; CharSequence or Object parameters get null here.
        if (String.class.equals(type)) {
            return new e_2<String, RequestBody>(){
                @Override
                public RequestBody a(String s) {
                    return RequestBody.create(PLAIN_TEXT, s);
                }
            };
        }
        return null;
    }

    @Override
    public e_2<ResponseBody, ?> b(
            Type type, Annotation[] annotations, m retrofit) {
        if (String.class.equals(type)) {
            return new e_2<ResponseBody, String>() {
                @Override
                public String a(ResponseBody value) throws IOException {
                    // Reads the whole body into memory and closes it; the charset comes from the
                    // response Content-Type, UTF-8 when absent.
                    return value.string();
                }
            };
        }
        // other type can be handled by your own
        return null;
    }
}
