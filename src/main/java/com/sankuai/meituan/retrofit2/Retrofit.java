/*
 * Holds the configuration shared by service proxies. create returns a dynamic proxy in which each
 * non-Object method is parsed once into a cached ServiceMethod; every invocation then gets a fresh
 * ServiceCall, which the method's call adapter turns into the return value. Adapter and converter
 * lookups ask each registered factory in order and take the first non-null answer, so earlier
 * factories win. build snapshots the builder's lists into unmodifiable copies.
 */
package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.raw.RawCall;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a declared service interface into calls: each method's annotations say how its request
 * is built, converters turn bodies into its types, and call adapters give its return type.
 */
public final class Retrofit {
    /**
     * Shared by every proxy from this instance; ConcurrentHashMap lets many threads look methods
     * up without locking.
     */
    private final Map<Method, ServiceMethod> serviceMethods = new ConcurrentHashMap<>();
    private final String baseUrl;
    private final RawCall.Factory callFactory;
    private final List<Converter.Factory> converterFactories;
    private final List<CallAdapter.Factory> adapterFactories;
    private final List<Interceptor> interceptors;

    Retrofit(String baseUrl, RawCall.Factory callFactory, List<Converter.Factory> converterFactories,
             List<CallAdapter.Factory> adapterFactories, List<Interceptor> interceptors) {
        this.baseUrl = baseUrl;
        this.callFactory = callFactory;
        this.converterFactories = converterFactories;
        this.adapterFactories = adapterFactories;
        this.interceptors = interceptors;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> service) {
        // Proxy can only implement interfaces, so a class is rejected up front with a clear
        // message.
        if (!service.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // equals, hashCode and toString are answered by the handler object itself
                        // instead of being parsed as service methods.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // A method's first invocation may throw IllegalArgumentException, for
                        // example when the HTTP annotation is missing or no adapter or converter
                        // matches.
                        ServiceMethod serviceMethod = loadServiceMethod(method);
                        // Each invocation gets its own ServiceCall holding its arguments, so
                        // invocations do not share execution state.
                        return serviceMethod.callAdapter.adapt(new ServiceCall<>(serviceMethod, args));
                    }
                });
    }

    private ServiceMethod loadServiceMethod(Method method) {
        // get and put are separate steps, so concurrent first invocations may each build a
        // ServiceMethod; the last put is the one kept.
        ServiceMethod result = serviceMethods.get(method);
        if (result == null) {
            result = new ServiceMethod(this, method);
            serviceMethods.put(method, result);
        }
        return result;
    }

    String baseUrl() {
        return baseUrl;
    }

    RawCall.Factory callFactory() {
        return callFactory;
    }

    List<Interceptor> interceptors() {
        return interceptors;
    }

    @SuppressWarnings("unchecked")
    CallAdapter<Object, Object> callAdapter(Type returnType, Annotation[] annotations) {
        // Factories are tried in the order they were added to the builder.
        for (CallAdapter.Factory factory : adapterFactories) {
            CallAdapter<?, ?> adapter = factory.get(returnType, annotations, this);
            if (adapter != null) {
                return (CallAdapter<Object, Object>) adapter;
            }
        }
        // Without an adapter for it, a method returns the Call itself.
        if (CallAdapter.Factory.getRawType(returnType) != Call.class
                || !(returnType instanceof ParameterizedType)) {
            // When no factory accepts it, any return type other than a parameterized Call, such as
            // a raw Call or a String, fails here.
            throw new IllegalArgumentException("Unable to create call adapter for " + returnType);
        }
        // Example: for Call<VersionInfo> the response type is VersionInfo, and that type then
        // selects the body converter.
        final Type responseType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Object>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Object adapt(Call<Object> call) {
                // The ServiceCall is returned unchanged, so the caller runs execute itself.
                return call;
            }
        };
    }

    @SuppressWarnings("unchecked")
    Converter<ResponseBody, Object> responseBodyConverter(Type type, Annotation[] annotations) {
        // Only the exact ResponseBody class takes this path; a subclass still goes through the
        // factories.
        if (type == ResponseBody.class) {
            // The body is handed over as the transport gave it.
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) {
                    return value;
                }
            };
        }
        for (Converter.Factory factory : converterFactories) {
            Converter<ResponseBody, ?> converter = factory.responseBodyConverter(type, annotations, this);
            if (converter != null) {
                return (Converter<ResponseBody, Object>) converter;
            }
        }
        // With no converter factories registered, ResponseBody is the only response type that can
        // be used.
        throw new IllegalArgumentException("Unable to create converter for " + type);
    }

    @SuppressWarnings("unchecked")
    Converter<Object, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                       Annotation[] methodAnnotations) {
        // A @Body parameter of type RequestBody never reaches this method, because ServiceMethod
        // skips conversion for it.
        for (Converter.Factory factory : converterFactories) {
            Converter<?, RequestBody> converter =
                    factory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, this);
            if (converter != null) {
                return (Converter<Object, RequestBody>) converter;
            }
        }
        throw new IllegalArgumentException("Unable to create @Body converter for " + type);
    }

    public static final class Builder {
        private String baseUrl;
        private RawCall.Factory callFactory;
        private final List<Converter.Factory> converterFactories = new ArrayList<>();
        private final List<CallAdapter.Factory> adapterFactories = new ArrayList<>();
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * This factory receives the fully intercepted request and performs the actual exchange.
         */
        public Builder callFactory(RawCall.Factory factory) {
            this.callFactory = factory;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
            adapterFactories.add(factory);
            return this;
        }

        /**
         * Interceptors run in the order added, before the request reaches the call factory.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Retrofit build() {
            // baseUrl and callFactory are required; the converter, adapter and interceptor lists
            // may stay empty.
            if (baseUrl == null) {
                throw new IllegalStateException("Base URL required.");
            }
            if (callFactory == null) {
                throw new IllegalStateException("RawCall.Factory required.");
            }
            // Copying the lists means builder changes made after build affect neither this
            // instance nor its cached service methods.
            return new Retrofit(baseUrl, callFactory,
                    Collections.unmodifiableList(new ArrayList<>(converterFactories)),
                    Collections.unmodifiableList(new ArrayList<>(adapterFactories)),
                    Collections.unmodifiableList(new ArrayList<>(interceptors)));
        }
    }
}
