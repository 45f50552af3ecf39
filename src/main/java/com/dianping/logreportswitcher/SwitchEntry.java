/*
 * Exposes only getters, for a switch's string key and string value.
 */
package com.dianping.logreportswitcher;

/**
 * One switch as a key/value pair.
 */
public interface SwitchEntry {
    String getKey();

    String getValue();
}
