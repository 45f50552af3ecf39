/*
 * Holds process-wide device and app values as mutable static fields; nothing in this class sets or
 * reads them.
 */
package com.sankuai.rigger.library.common;

public final class CommonState {

    public static int batteryLevel;
    public static int networkType;
    public static int simState;
    public static String uuid;
    public static String versionName;
    public static float density;
    public static int versionCode;

    private CommonState() {

    }
}
