/*
 * Adapts service methods declared to return Observable. get reads the declared type argument,
 * removes a Response wrapper if there is one, and records that choice as a flag in an Adapter. The
 * Adapter reports the inner body type and builds an Observable that only executes the call when
 * something subscribes. The request runs synchronously inside subscribe, so the scheduler given at
 * creation alone decides which thread blocks on the network.
 */
package com.sankuai.meituan.retrofit2.adapter.rxjava;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.CallAdapter;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.Exceptions;

/**
 * Service methods returning Observable&lt;T&gt; emit the converted body and fail with an
 * HttpException on a non-2xx status; Observable&lt;Response&lt;T&gt;&gt; emits the response
 * whatever its status. Transport exceptions reach onError as they were thrown. Each subscription
 * runs its own call, on the given scheduler.
 */
public final class RxJavaCallAdapterFactory extends CallAdapter.Factory {
    private final Scheduler scheduler;

    private RxJavaCallAdapterFactory(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public static RxJavaCallAdapterFactory createWithScheduler(Scheduler scheduler) {
        // A null scheduler is rejected when the factory is built, rather than when a call is first
        // adapted.
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        return new RxJavaCallAdapterFactory(scheduler);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Null declines every return type whose raw class is not Observable.
        if (getRawType(returnType) != Observable.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("Observable return type must be parameterized as Observable<Foo>");
        }
        // For Observable<? extends User> this takes the upper bound, User. For
        // Observable<Response<User>> the next branch unwraps once more, to User, and sets
        // wholeResponse to true.
        Type observableType = getParameterUpperBound(0, (ParameterizedType) returnType);
        if (getRawType(observableType) == Response.class) {
            if (!(observableType instanceof ParameterizedType)) {
                throw new IllegalStateException("Response must be parameterized as Response<Foo>");
            }
            return new Adapter(getParameterUpperBound(0, (ParameterizedType) observableType), true);
        }
        return new Adapter(observableType, false);
    }

    private final class Adapter implements CallAdapter<Object, Observable<?>> {
        private final Type responseType;
        private final boolean wholeResponse;

        Adapter(Type responseType, boolean wholeResponse) {
            this.responseType = responseType;
            this.wholeResponse = wholeResponse;
        }

        @Override
        public Type responseType() {
            // Always the inner body type, so User for both Observable<User> and
            // Observable<Response<User>>.
            return responseType;
        }

        @Override
        public Observable<?> adapt(final Call<Object> call) {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    Response<Object> response;
                    try {
                        // Each subscriber executes a clone, so the adapted call itself is never
                        // executed and two subscriptions make two requests.
                        response = call.clone().execute();
                    } catch (Throwable t) {
                        // Fatal JVM errors are rethrown here instead of being delivered to
                        // onError.
                        Exceptions.throwIfFatal(t);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(t);
                        }
                        return;
                    }
                    // A subscriber that left while the request ran gets nothing, not even the
                    // response it paid for.
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    if (wholeResponse) {
                        subscriber.onNext(response);
                    } else if (response.isSuccessful()) {
                        subscriber.onNext(response.body());
                    } else {
                        // Returning right after the error means onCompleted never follows an
                        // onError.
                        subscriber.onError(new HttpException(response));
                        return;
                    }
                    // Checked again because the subscriber may unsubscribe from inside onNext.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(scheduler);
        }
    }
}
