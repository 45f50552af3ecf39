/*
 * Rx Transformer that holds each item from a source stream until its LifecycleBlock has reached
 * START, delivers it on the main thread, and ends the stream when the block emits DESTROY. Items
 * are paired with the latest lifecycle event by PairCombiner, delayed by StartGate, then unwrapped
 * by PairFirstMapper.
 */
package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.ActivityEvent;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public final class LifecycleBinder implements Observable.Transformer {
    final LifecycleBlock block;

    public LifecycleBinder(LifecycleBlock block) {
        this.block = block;
    }

    @Override
    public final Object call(Object o) {
        Observable source = (Observable) o;
        // 生命周期事件的补发。
        Observable<ActivityEvent> cycle = block.lifecycleSubject.asObservable().replay().refCount();
        // 每次 onNext 时记住最后一次生命周期事件的状态。
        Observable combined = source
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(cycle, new PairCombiner(this));
        // withLatestFrom drops any item that arrives before the cycle stream has produced an
        // event.
        Observable res = combined
                .delay(new StartGate(this, cycle))
                .map(new PairFirstMapper(this));
        // 在 Gate 的后面，直到 DESTROY
        // RxLifecycle.bindUntilEvent(subject, DESTROY), spelt out: rxlifecycle 0.6.1's transformer
        // class cannot load on RxJava 1.3.
        res = res.takeUntil(block.lifecycleSubject.takeFirst(new Func1<ActivityEvent, Boolean>() {
            @Override
            public Boolean call(ActivityEvent event) {
                return event == ActivityEvent.DESTROY;
            }
        }));
        return res;
    }
}
