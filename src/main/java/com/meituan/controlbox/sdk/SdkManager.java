/*
 * Keeps one lazily built registry of SDK objects, created by reflection from the simple names in
 * sdkNames. getInstance builds the single instance on its first call. The constructor resolves
 * each name under the com.meituan.controlbox.sdk package, calls that class's public no-argument
 * constructor, and stores the result in the public sdks map under the simple name. A name whose
 * class cannot be found is left out of the map, so callers can get null from sdks for it.
 */
package com.meituan.controlbox.sdk;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可运营组件SDK的管理类
 */
public final class SdkManager {
    private static SdkManager instance;

    // 初始化需要预热的ControlboxSdk
    private List<String> sdkNames = Arrays.asList(
            "PerformanceSDK",
            "TitansXSDK"
    );

    private List<String> readySdkNames = Arrays.asList(
            "PerformanceSDK",
            "TitansXSDK"
    );

    public List<String> defaultSdkNames = Arrays.asList(
            "PerformanceSDK"
    );

    public Map<String, Sdk> sdks = new HashMap<>();

    private SdkManager() {
        // Any reflective failure other than a missing class aborts construction with a
        // RuntimeException naming the full class. In that case getInstance throws, instance stays
        // null, and a later call tries again.
        for (String sdkName : sdkNames) {
            String fullSdkName = "com.meituan.controlbox.sdk." + sdkName;
            try {
                Class<?> clazz = Class.forName(fullSdkName);
                Sdk sdk = (Sdk) clazz.getConstructor().newInstance();
                sdks.put(sdkName, sdk);
            } catch (InstantiationException e) {
                throw new RuntimeException(String.format("Cannot instantiate sdk '%s'", fullSdkName), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(String.format("Cannot instantiate sdk '%s'", fullSdkName), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(String.format("Cannot instantiate sdk '%s'", fullSdkName), e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(String.format("Cannot instantiate sdk '%s'", fullSdkName), e);
            } catch (ClassNotFoundException e) {
                // it's ok, just skip loading the ControlboxSdk
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public final void warmUpSdks() {
        for (String sdkName : readySdkNames) {
            sdks.get(sdkName);
        }
    }
}
