/*
 * A mutable bean that the host app fills and passes to PerformanceManager.init. getEnvironment
 * turns it into the JSON block sent with reports. It renames several fields and adds the OS name
 * and release.
 */
package com.meituan.android.common.performance.serialize;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * What the host app tells the SDK about itself and the device.
 */
public class Environment {
    private String token;
    private String uuid;
    private String appnm;
    private String appVersion;
    private String deviceId;
    private String deviceProvider;
    private String deviceType;
    private String sc;
    private String uid;
    private String ch;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppnm() {
        return appnm;
    }

    public void setAppnm(String appnm) {
        this.appnm = appnm;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceProvider() {
        return deviceProvider;
    }

    public void setDeviceProvider(String deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSc() {
        return sc;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    /**
     * The "env" block of every upload; unset values are left out.
     */
    public JSONObject getEnvironment() {
        // Each field goes under its own JSON key: appVersion as app, deviceId as did,
        // deviceProvider as brand and deviceType as model; the rest keep their names.
        JSONObject env = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key rather than storing null, which is
            // how unset fields end up absent.
            env.put("token", token);
            env.put("uuid", uuid);
            env.put("appnm", appnm);
            env.put("app", appVersion);
            env.put("did", deviceId);
            env.put("brand", deviceProvider);
            env.put("model", deviceType);
            env.put("sc", sc);
            env.put("uid", uid);
            env.put("ch", ch);
            // os is the constant Android, and osVersion is read from Build.VERSION.RELEASE on each
            // call; neither comes from a setter.
            env.put("os", "Android");
            env.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
        }
        // A new object is built on every call, so later setter changes show up in the next call
        // without touching earlier results.
        return env;
    }
}
