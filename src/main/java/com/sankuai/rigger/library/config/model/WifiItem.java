/*
 * One row of a scanned Wi-Fi list, filled by HiLinkWifiListModel. Its toSecurityType maps the
 * displayed security text onto a WifiSecurityType key, or returns null when nothing matches.
 */
package com.sankuai.rigger.library.config.model;

import java.util.Set;

public final class WifiItem {
    public String ssid;
    String channel;
    public String security;
    int signalStrength;
    String mac;

    public final WifiSecurityType toSecurityType() {
        // Replacements run in order: "WPA2PSK/AES" becomes "WPA2PSK_AES", then "wpa2_AES", then
        // "wpa2_aes". TKIPAES is replaced before TKIP, so it yields tkip. A null security throws
        // NullPointerException.
        String mode = security.replace("NONE", "none")
                .replace("WEP", "wep")
                .replace("/", "_")
                .replace("WPA1PSK", "wpa")
                .replace("WPA2PSK", "wpa2")
                .replace("TKIPAES", "tkip")
                .replace("TKIP", "tkip")
                .replace("AES", "aes");
        Set<String> validSecurityModes = WifiSecurityType.getSecurityNames().keySet();
        return validSecurityModes.contains(mode) ? new WifiSecurityType(mode) : null;
    }
}
