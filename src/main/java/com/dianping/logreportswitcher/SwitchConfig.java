/*
 * Supplies the app id and union id used to look up switch config.
 */
package com.dianping.logreportswitcher;

/**
 * The app asking for its switch config.
 */
public interface SwitchConfig {
    String getAppId();

    String getUnionId();
}
