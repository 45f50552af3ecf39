package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.util.List;

/**
 * A service method invocation: builds the request, passes it through the interceptors to the
 * call factory, and converts what comes back.
 */
final class ServiceCall<T> implements Call<T> {
    private final ServiceMethod serviceMethod;
    private final Object[] args;
    private boolean executed;

    ServiceCall(ServiceMethod serviceMethod, Object[] args) {
        this.serviceMethod = serviceMethod;
        this.args = args == null ? new Object[0] : args;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<T> execute() throws IOException {
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Already executed.");
            }
            executed = true;
        }
        Request request = serviceMethod.toRequest(args);
        RawResponse rawResponse = new Chain(serviceMethod.retrofit().interceptors(), 0, request).proceed(request);
        if (rawResponse == null) {
            throw new IOException("null response from " + request.url());
        }
        return (Response<T>) serviceMethod.toResponse(rawResponse);
    }

    @Override
    public Call<T> clone() {
        return new ServiceCall<>(serviceMethod, args);
    }

    private final class Chain implements Interceptor.Chain {
        private final List<Interceptor> interceptors;
        private final int index;
        private final Request request;

        Chain(List<Interceptor> interceptors, int index, Request request) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public RawResponse proceed(Request request) throws IOException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new Chain(interceptors, index + 1, request));
            }
            return serviceMethod.retrofit().callFactory().get(request).execute();
        }
    }
}
