/*
 * Abstract block that turns each lifecycle callback into an ActivityEvent on a BehaviorSubject,
 * which LifecycleBinder reads to gate and end the streams it binds. The subject hands its latest
 * event to new subscribers, so a stream bound after onStart still sees START.
 */
package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.ActivityEvent;

import rx.subjects.BehaviorSubject;

public abstract class LifecycleBlock implements Block, BlockLifecycle {
    final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    @Override
    public final void onCreate() {
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    public final void onStart() {
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    public final void onResume() {
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    public final void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
    }

    @Override
    public final void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
    }

    @Override
    public final void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
    }
}
