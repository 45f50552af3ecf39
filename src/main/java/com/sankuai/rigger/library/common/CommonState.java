package com.sankuai.rigger.library.common;

/**
 * Static fields hold zero or null until something assigns them.
 */
public final class CommonState {

    public static int batteryLevel;
    public static int networkType;
    public static int simState;
    public static String deviceName;
    public static String imei;
    public static float density;
    public static int screenWidth;

    private CommonState() {

    }
}
