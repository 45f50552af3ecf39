/*
 * Gives access to the FragmentActivity that hosts a view or presenter.
 */
package com.meituan.hotel.lisper.list.imp;

import android.support.v4.app.FragmentActivity;

public interface ActivityProvider {

    FragmentActivity getHostActivity();
}
