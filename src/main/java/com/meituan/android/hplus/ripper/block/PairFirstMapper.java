/*
 * Final step after StartGate's delay: it discards the lifecycle event and returns the original
 * item from the Pair.
 */
package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.ActivityEvent;

import rx.functions.Func1;

final class PairFirstMapper implements Func1<Pair<Object, ActivityEvent>, Object> {
    final LifecycleBinder binder;

    PairFirstMapper(LifecycleBinder binder) {
        this.binder = binder;
    }

    @Override
    public Object call(Pair<Object, ActivityEvent> pair) {
        return pair.first;
    }
}
