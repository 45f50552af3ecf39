/*
 * Predicate used by StartGate that lets through only START lifecycle events; the stored StartGate
 * reference is never read.
 */
package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.ActivityEvent;

import rx.functions.Func1;

final class IsStartFilter implements Func1<ActivityEvent, Boolean> {

    final StartGate startGate;

    IsStartFilter(StartGate startGate) {
        this.startGate = startGate;
    }

    @Override
    public Boolean call(final ActivityEvent event) {
        return event == ActivityEvent.START;
    }
}
