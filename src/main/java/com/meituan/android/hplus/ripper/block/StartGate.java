/*
 * Per-item delay selector for LifecycleBinder: an item whose paired state counts as started passes
 * at once, and any other item waits for the next START.
 */
package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.ActivityEvent;

import rx.Observable;
import rx.functions.Func1;

final class StartGate implements Func1<Pair<Object, ActivityEvent>, Observable> {
    final LifecycleBinder binder;
    final Observable lifecycleObservable;

    StartGate(LifecycleBinder binder, Observable lifecycleObservable) {
        this.binder = binder;
        this.lifecycleObservable = lifecycleObservable;
    }

    @Override
    public Observable call(Pair<Object, ActivityEvent> pair) {
        // Relies on ActivityEvent's declaration order CREATE, START, RESUME, PAUSE, STOP, DESTROY,
        // so START through PAUSE count as started; e.g. RESUME passes at once, while CREATE or
        // STOP waits.
        boolean started = (pair.second.compareTo(ActivityEvent.START) >= 0
                && pair.second.compareTo(ActivityEvent.STOP) < 0);
        return started
                ? Observable.just(ActivityEvent.START)
                : lifecycleObservable
                .filter(new IsStartFilter(this))
                .take(1);
    }
}
