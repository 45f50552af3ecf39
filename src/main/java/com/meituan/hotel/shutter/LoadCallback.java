/*
 * Receives a load outcome as data plus a possible error.
 */
package com.meituan.hotel.shutter;

public interface LoadCallback<D> {

    void onResult(D data, Throwable error);
}
