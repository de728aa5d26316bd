/*
 * Lets Retrofit send and receive plain String bodies. For any other type both methods return null,
 * so Retrofit tries the next registered factory or fails when it creates the call.
 */
package com.renvolin.network;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class StringConverterFactory extends Converter.Factory {
    private static final MediaType PLAIN_TEXT = MediaType.parse("text/plain");
    @Override
    public Converter<?, RequestBody> requestBodyConverter(
            Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>(){
                @Override
                public RequestBody convert(String s) {
                    // When the media type has no charset, OkHttp encodes the string as UTF-8 and
                    // adds charset=utf-8 to the text/plain type.
                    return RequestBody.create(PLAIN_TEXT, s);
                }
            };
        }
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(
            Type type, Annotation[] annotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // string() reads the whole body into memory and decodes it with the response's
                    // charset, using UTF-8 when none is given. It then closes the body.
                    return value.string();
                }
            };
        }
        // other type can be handled by your own
        return null;
    }
}
