/*
 * Converts between HTTP bodies and Java types. Both Factory methods return null by default, so a
 * factory overrides only the directions it supports, and Retrofit asks each factory in order until
 * one returns non-null.
 */
package com.sankuai.meituan.retrofit2;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public interface Converter<F, T> {
    T convert(F value) throws IOException;

    abstract class Factory {
        /**
         * A converter from a response body to type, or null if this factory cannot make one.
         */
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // null here means this factory declines, not that conversion failed.
            return null;
        }

        /**
         * A converter from type to a request body for a @Body parameter, or null.
         */
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            return null;
        }
    }
}
