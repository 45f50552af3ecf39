/*
 * Func2 for withLatestFrom that packs a source item with the latest lifecycle event into an
 * android.util.Pair so that StartGate can inspect the state; the binder reference is not read.
 */
package com.meituan.android.hplus.ripper.block;

import android.util.Pair;

import com.trello.rxlifecycle.ActivityEvent;

import rx.functions.Func2;

final class PairCombiner implements Func2<Object, ActivityEvent, Pair<Object, ActivityEvent>> {
    final LifecycleBinder binder;

    PairCombiner(LifecycleBinder binder) {
        this.binder = binder;
    }

    @Override
    public Pair<Object, ActivityEvent> call(Object item, ActivityEvent state) {
        return new Pair<Object, ActivityEvent>(item, state);
    }
}
