/*
 * Wraps a security mode key and maps it to a display label through a fixed, unmodifiable table of
 * eight modes. WifiItem.toSecurityType validates against these same keys.
 */
package com.sankuai.rigger.library.config.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class WifiSecurityType {
    private static final Map<String, String> SECURITY_NAMES;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("none", "OPEN");
        map.put("wep", "WEP");
        map.put("wpa_tkip", "WPA TKIP");
        map.put("wpa_aes", "WPA AES");
        map.put("wpa2_tkip", "WPA2 TKIP");
        map.put("wpa2_aes", "WPA2 AES");
        map.put("wpawpa2_tkip", "WPA/WPA2 TKIP");
        map.put("wpawpa2_aes", "WPA/WPA2 AES");
        SECURITY_NAMES = Collections.unmodifiableMap(map);
    }

    public String mode;

    public WifiSecurityType(String mode) {
        this.mode = mode;
    }

    public static Map<String, String> getSecurityNames() {
        return SECURITY_NAMES;
    }

    public final String getDisplayName() {
        // The constructor accepts any string, so a mode missing from the table returns null here.
        return SECURITY_NAMES.get(mode);
    }
}
