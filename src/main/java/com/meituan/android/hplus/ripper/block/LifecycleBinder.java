package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.b;

import rx.internal.operators.ae;
import rx.internal.operators.h;
import rx.internal.operators.q;
import rx.internal.operators.y;

public final class LifecycleBinder implements rx.d.c {
    final LifecycleBlock block;

    public LifecycleBinder(LifecycleBlock block) {
        this.block = block;
    }

    @Override
    public final Object a(Object o) {
        rx.d source = (rx.d) o;
        // 生命周期事件的补发。
        rx.observables.b replayed = y.c(block.lifecycleSubject.c());
        rx.d cycle = rx.observables.b.a(new h(replayed));
        // 每次 onNext 时记住最后一次生命周期事件的状态。
        rx.d combined = source
                .a(rx.android.schedulers.a.a())
                .a(new ae(cycle, new PairCombiner(this)));
        // StartGate passes an item at once if its paired state counts as started, otherwise waits
        // for START; PairFirstMapper then drops the state.
        rx.d res = combined
                .a(new q(combined, new StartGate(this, cycle)))
                .c(new PairFirstMapper(this));
        // 在 Gate 的后面，直到 DESTROY
        res = res.a(com.trello.rxlifecycle.c.a(block.lifecycleSubject, b.DESTROY));
        return res;
    }
}
