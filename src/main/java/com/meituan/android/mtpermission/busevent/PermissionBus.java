/*
 * Process-wide Otto bus that carries PermissionEvent results. getInstance lazily creates the
 * single instance under the class lock, and post forwards events from other threads to the main
 * looper so delivery happens on the main thread.
 */
package com.meituan.android.mtpermission.busevent;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class PermissionBus extends Bus {

    private static PermissionBus instance;

    public static synchronized PermissionBus getInstance() {
        if (instance == null) {
            instance = new PermissionBus();
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delivers the event on the main thread.
     */
    @Override
    public final void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Re-entering post on the main thread takes the first branch and delivers the event.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    PermissionBus.getInstance().post(event);
                }
            });
        }
    }
}
