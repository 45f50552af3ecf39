package com.meituan.hotelplus.forms;

/**
 * Marker interface with no methods, implemented by FormLayout.
 */
public interface FormItem {
}
