package com.meituan.android.hplus.ripper.block;

import com.trello.rxlifecycle.b;

import rx.functions.e;

final class IsStartFilter implements e<b, Boolean> {

    final StartGate startGate;

    IsStartFilter(StartGate startGate) {
        this.startGate = startGate;
    }

    @Override
    public Boolean a(final b event) {
        // Only START passes; RESUME and later events do not open the gate.
        return event == b.START;
    }
}
