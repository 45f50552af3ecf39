/*
 * Singleton Rx subject that fans posted objects out to subscribers, filtered by class; ofType also
 * matches subclasses.
 */
package com.dianping.nvnetwork.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus: posted objects go to every subscriber of their class.
 */
public final class MessageBus {
    private static final MessageBus instance = new MessageBus();

    /**
     * SerializedSubject lets several threads post at once, and PublishSubject delivers only events
     * posted after a subscriber joins.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<Object, Object>(PublishSubject.create());

    public static MessageBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return bus.ofType(type);
    }
}
