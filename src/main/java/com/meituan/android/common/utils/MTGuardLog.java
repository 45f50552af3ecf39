/*
 * Thin wrappers over android.util.Log that forward a tag and message at info, debug, error or
 * warning level only while the static enabled flag is true.
 */
package com.meituan.android.common.utils;

import android.util.Log;

public class MTGuardLog {
	private static boolean enabled = true;

	public static void info(String sub, String msg) {
		if (enabled)
			Log.i(sub, msg); 
	}

	public static void debug(String sub, String msg) {
		if (enabled)
			Log.d(sub, msg);
	}

	public static void error(String sub, String msg) {
		if (enabled)
			Log.e(sub, msg);
	}

	public static void warning(String sub, String msg) {
		if (enabled)
			Log.w(sub, msg);
	}

}
