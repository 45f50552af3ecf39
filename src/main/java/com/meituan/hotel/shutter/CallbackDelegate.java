/*
 * Lets a loader serve as its own callback: onResult forwards each result and error to the listener
 * from setCallback, or drops them if none is set.
 */
package com.meituan.hotel.shutter;

public abstract class CallbackDelegate<T> implements DataLoader<T>, LoadCallback<T> {
    private LoadCallback<T> delegate;

    @Override
    public final void setCallback(LoadCallback<T> loadCallback) {
        this.delegate = loadCallback;
    }

    @Override
    public final void onResult(T t, Throwable th) {
        if (this.delegate != null) {
            this.delegate.onResult(t, th);
        }
    }
}
