/*
 * Carries one page's scroll rate and serializes it as a gauge metric named mobile.fps.scroll,
 * tagged with the page name and the network.
 */
package com.meituan.android.common.performance.statistics.fps;

import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.NetTypeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames per second of one scroll on one page.
 */
public class FpsEntity extends Entity {
    private String name;
    private double fps;

    public FpsEntity(String name, double fps) {
        this.name = name;
        this.fps = fps;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "gauge");
            JSONObject metricsObject = new JSONObject();
            metricsObject.put("mobile.fps.scroll", fps);
            object.put("metrics", metricsObject);
            JSONObject tags = new JSONObject();
            tags.put("pageName", name);
            // The network is read when toJson runs, not when the scroll was measured.
            tags.put("network", NetTypeUtil.getNetType());
            object.put("tags", tags);
        } catch (JSONException e) {
        }
        // A failed put still returns the object with whatever was added before it.
        return object;
    }
}
