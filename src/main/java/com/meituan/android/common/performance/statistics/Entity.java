/*
 * Abstract, so each record type builds its own JSONObject.
 */
package com.meituan.android.common.performance.statistics;

import org.json.JSONObject;

/**
 * One collected record, serialized for upload.
 */
public abstract class Entity {
    public abstract JSONObject toJson();
}
