/*
 * A Retrofit converter factory that claims only ResponseBody and returns the body unchanged. For
 * any other type it returns null, so Retrofit tries its other factories.
 */
package com.meituan.android.downloadmanager.retrofit;

import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Hands a download's body over as it is, so the file is streamed rather than read into memory.
 */
public final class DownloadConverterFactory extends Converter.Factory {

    public static DownloadConverterFactory create() {
        return new DownloadConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // An exact class comparison, so only calls declared as returning ResponseBody use this
        // converter.
        if (type != ResponseBody.class) {
            return null;
        }
        return new Converter<ResponseBody, ResponseBody>() {
            @Override
            public ResponseBody convert(ResponseBody value) {
                return value;
            }
        };
    }
}
