/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.meituan.android.interfaces;

public interface Marker {
}
