/*
 * Holds a private map from string keys to objects, created empty for each instance.
 */
package com.meituan.android.hplus.ripper.model;

import java.util.HashMap;
import java.util.Map;

public final class SimpleStore {

    private Map<String, Object> values = new HashMap<>();

}
