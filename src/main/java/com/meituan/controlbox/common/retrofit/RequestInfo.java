/*
 * Mutable holder with public fields and no logic. Until set, primitive fields are 0 and references
 * are null.
 */
package com.meituan.controlbox.common.retrofit;

import android.location.Location;

/**
 * Values UtmParamInterceptor adds to each request; zero, null or empty ones are left out.
 */
public class RequestInfo {
    public long cityId;
    public String msid;
    public Location location;
    public String token;
    public long userId;
}
