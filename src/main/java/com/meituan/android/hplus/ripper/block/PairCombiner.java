package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.b;

import rx.functions.f;

final class PairCombiner implements f<Object, b, Pair<Object, b>> {
    final LifecycleBinder binder;

    PairCombiner(LifecycleBinder binder) {
        this.binder = binder;
    }

    @Override
    public Pair<Object, b> a(Object item, b state) {
        // Item goes first and state second, as StartGate and PairFirstMapper read them.
        return new Pair<Object, b>(item, state);
    }
}
