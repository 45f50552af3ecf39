/*
 * Marker for objects that can host a presenter; it adds nothing beyond the activity access.
 */
package com.meituan.hotel.lisper.list.imp;

public interface ViewHost extends ActivityProvider {


}
