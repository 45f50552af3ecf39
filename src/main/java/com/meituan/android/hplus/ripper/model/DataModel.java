/*
 * Base class for a source that fetches the value of one key and reports it through notifyData.
 * ModelHub.register must set container before requestData or notifyData runs. requestData starts a
 * request only when the key is not already pending in the container. notifyData stores the value
 * and releases the key, either at once or posted to the main thread.
 */
package com.meituan.android.hplus.ripper.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.meituan.android.hplus.ripper.block.AvoidStateLoss;

public abstract class DataModel<T> {

    private boolean needInstant;
    DataContainer container;
    protected AvoidStateLoss avoidStateLoss;
    protected Handler mHandler;
    String key;
    protected Bundle previousData;

    public DataModel(String k, AvoidStateLoss avoid) {
        key = k;
        avoidStateLoss = avoid;
        // The handler is bound to the main looper, so deferred notifications run on the UI thread
        // from any calling thread.
        mHandler = new Handler(Looper.getMainLooper());
        previousData = null;
        needInstant = false;
    }


    public abstract void onRequestData();

    /**
     * 带参数请求数据
     *
     * @param data 请求参数
     */
    public void onRequestData(Bundle data) {
    }

    /**
     * 取消请求
     */
    protected void onCancelRequest() {

    }

    /**
     * check 是否与上一次请求是一致的
     */
    protected boolean isDuplicate(Bundle newData) {
        // The default is true, so a requestData call while the key is pending is dropped unless a
        // subclass overrides this.
        return true;
    }

    public final void requestData(final Bundle data) {
        // 拿到锁，说明该 key 当前没有进行中的请求
        if (container.tryAcquire(key)) {
            if (data == null) {
                onRequestData();
            } else {
                onRequestData(data);
            }
            return;
        }
        if (!isDuplicate(data)) {
            // 不是同一个请求，先取消之前的请求
            onCancelRequest();
            if (data == null) {
                onRequestData();
            } else {
                onRequestData(data);
            }
            // previousData is updated only on this replacement path, not when the lock was free.
            previousData = data;
        }

    }

    public final void notifyData(final T value) {


        // With needInstant set, the store and the release happen on the caller's thread before
        // notifyData returns.
        if (needInstant) {
            container.setValue(key, value);
            container.release(key);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    container.setValue(key, value);
                    container.release(key);
                }
            });

        }

    }

    public void needInstant(boolean need) {
        needInstant = need;
    }
}
