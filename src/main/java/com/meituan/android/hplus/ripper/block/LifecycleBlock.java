package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.b;

import rx.subjects.a;

/**
 * Each final lifecycle method pushes its event to lifecycleSubject, which LifecycleBinder reads;
 * subclasses cannot override them to skip events.
 */
public abstract class LifecycleBlock implements Block, BlockLifecycle {
    final a<b> lifecycleSubject = a.g();

    @Override
    public final void onCreate() {
        lifecycleSubject.onNext(b.CREATE);
    }

    @Override
    public final void onStart() {
        lifecycleSubject.onNext(b.START);
    }

    @Override
    public final void onResume() {
        lifecycleSubject.onNext(b.RESUME);
    }

    @Override
    public final void onPause() {
        lifecycleSubject.onNext(b.PAUSE);
    }

    @Override
    public final void onStop() {
        lifecycleSubject.onNext(b.STOP);
    }

    @Override
    public final void onDestroy() {
        lifecycleSubject.onNext(b.DESTROY);
    }
}
