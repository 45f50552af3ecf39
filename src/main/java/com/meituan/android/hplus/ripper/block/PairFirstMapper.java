package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.b;

import rx.functions.e;

final class PairFirstMapper implements e<Pair<Object, b>, Object> {
    final LifecycleBinder binder;

    PairFirstMapper(LifecycleBinder binder) {
        this.binder = binder;
    }

    @Override
    public Object a(Pair<Object, b> pair) {
        // Drops the lifecycle state, returning the item PairCombiner paired.
        return pair.first;
    }
}
