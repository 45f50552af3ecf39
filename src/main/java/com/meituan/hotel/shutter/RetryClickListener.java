/*
 * Handles taps on the error message: progress is shown before onRetry runs, so a state the retry
 * sets at once is not overwritten.
 */
package com.meituan.hotel.shutter;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {

    final RecyclerFragment fragment;

    RetryClickListener(RecyclerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.setState(RecyclerFragment.STATE_PROGRESS);
        fragment.onRetry();
    }
}
