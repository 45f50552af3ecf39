/*
 * Contract for a data source that reports results to a callback and can be started and cancelled.
 */
package com.meituan.hotel.shutter;

public interface DataLoader<D> {

    void setCallback(LoadCallback<D> callback);

    void load();

    void cancel();
}
