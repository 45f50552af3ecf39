/*
 * Marker interface that declares no methods.
 */
package com.dianping.logreportswitcher;

public interface ConfigListener {
}
