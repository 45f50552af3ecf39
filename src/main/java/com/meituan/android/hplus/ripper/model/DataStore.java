/*
 * Holds the current value for each key, written by DataContainer.setValue.
 */
package com.meituan.android.hplus.ripper.model;

import java.util.HashMap;
import java.util.Map;

final class DataStore {

    Map<String, Object> values = new HashMap<>();
    private Map<Class, Map<String, Object>> typedValues = new HashMap<>();


}
