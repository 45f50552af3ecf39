/*
 * Callback that receives one value of any type through onValue.
 */
package com.meituan.hotelplus.forms.line;

public interface ValueCallback {
    void onValue(Object obj);
}
