/*
 * An adapter wraps a Call into a method's return value. A Factory decides per return type whether
 * it can supply an adapter, returning null so that the next factory is tried.
 */
package com.sankuai.meituan.retrofit2;

import com.google.gson.internal.$Gson$Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * Turns a Call into what a service method returns.
 */
public interface CallAdapter<R, T> {
    /**
     * The type the response body is converted to.
     */
    Type responseType();

    T adapt(Call<R> call);

    abstract class Factory {
        /**
         * An adapter for this return type, or null if this factory cannot handle it.
         */
        public abstract CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit);

        protected static Type getParameterUpperBound(int index, ParameterizedType type) {
            // For Call<? extends Foo> the argument is a wildcard, so its first upper bound, Foo,
            // is used; a plain Call<Foo> gives Foo unchanged.
            Type paramType = type.getActualTypeArguments()[index];
            if (paramType instanceof WildcardType) {
                return ((WildcardType) paramType).getUpperBounds()[0];
            }
            return paramType;
        }

        protected static Class<?> getRawType(Type type) {
            // Delegates to Gson's type helper, which strips type arguments: List<String> gives
            // List.
            return $Gson$Types.getRawType(type);
        }
    }
}
