package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.b;

import rx.functions.e;

final class StartGate implements e<Pair<Object, b>, rx.d> {
    final LifecycleBinder binder;
    final rx.d lifecycleObservable;

    StartGate(LifecycleBinder binder, rx.d lifecycleObservable) {
        this.binder = binder;
        this.lifecycleObservable = lifecycleObservable;
    }

    @Override
    public rx.d a(Pair<Object, b> pair) {
        // Enum order decides: states declared from START up to, but not including, STOP count as
        // started.
        boolean started = (pair.second.compareTo(b.START) >= 0
                && pair.second.compareTo(b.STOP) < 0);
        return started
                ? rx.d.a(b.START)
                : lifecycleObservable
                .a(new IsStartFilter(this))
                .a(1);
    }
}
