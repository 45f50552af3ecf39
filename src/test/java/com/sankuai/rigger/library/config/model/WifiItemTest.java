/*
 * Checks how WifiItem.toSecurityType maps the box's security labels to a form mode and display
 * name, and that an unrecognised label such as WPA3SAE/AES gives null.
 */
package com.sankuai.rigger.library.config.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WifiItemTest {

    /**
     * Joins the type's mode and display name with a slash. For example, WPA2PSK/AES gives
     * wpa2_aes/WPA2 AES. Returns null when no type matches.
     */
    static String mode(String security) {
        WifiItem item = new WifiItem();
        item.security = security;
        WifiSecurityType type = item.toSecurityType();
        return type == null ? null : type.mode + "/" + type.getDisplayName();
    }

    @Test
    public void boxSecurityLabelsMapToFormModes() {
        assertEquals("none/OPEN", mode("NONE"));
        assertEquals("wep/WEP", mode("WEP"));
        assertEquals("wpa_tkip/WPA TKIP", mode("WPA1PSK/TKIPAES"));
        assertEquals("wpa_aes/WPA AES", mode("WPA1PSK/AES"));
        assertEquals("wpa2_tkip/WPA2 TKIP", mode("WPA2PSK/TKIPAES"));
        assertEquals("wpa2_aes/WPA2 AES", mode("WPA2PSK/AES"));
        assertEquals("wpawpa2_tkip/WPA/WPA2 TKIP", mode("WPA1PSKWPA2PSK/TKIPAES"));
        assertEquals("wpawpa2_aes/WPA/WPA2 AES", mode("WPA1PSKWPA2PSK/AES"));
        assertNull(mode("WPA3SAE/AES"));
    }
}
