/*
 * Converter factory that handles only response bodies and hands each one to an
 * HtmlResponseConverter for the declared type.
 */
package com.sankuai.rigger.library.common.retrofit;

import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class HtmlConverterFactory extends Converter.Factory {
    private HtmlConverterFactory() {
    }

    public static HtmlConverterFactory create() {
        return new HtmlConverterFactory();
    }

    // 此工厂不需要解析request类型、annotation, 仅需要解析response body和返回类型
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The converter is built per call, keeping the type so it can pick a Document or a model
        // result.
        return new HtmlResponseConverter<>(type);
    }
}
