/*
 * Holds one page's load durations and serializes them as a "timer" JSON record, with the durations
 * under metrics and the page name and current network type under tags.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.NetTypeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadTimeEntity extends Entity {
    private String name;                  //页面名称
    private long guiLoadTime;            //GUI线程消耗的时间
    private long totalLoadTime;            //加载页面所有消耗的时间

    private long appLoadTime;

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public void setGuiLoadTime(long guiLoadTime) {
	this.guiLoadTime = guiLoadTime;
    }

    public long getGuiLoadTime() {
	return guiLoadTime;
    }

    public void setTotalLoadTime(long totalLoadTime) {
	this.totalLoadTime = totalLoadTime;
    }

    public long getTotalLoadTime() {
	return totalLoadTime;
    }

    public long getAppLoadTime() {
        return appLoadTime;
    }

    public void setAppLoadTime(long appLoadTime) {
        this.appLoadTime = appLoadTime;
    }

    @Override
    public JSONObject toJson() {
	JSONObject object = new JSONObject();

	try {
	    object.put("type", "timer");
	    JSONObject metricsObject = new JSONObject();
	    // Only positive durations are written. A record from AppTimeStatistics never sets a total,
	    // so with aTime 500 and gTime 0 the metrics hold only pload 500.
	    if(getGuiLoadTime() > 0) {
		metricsObject.put("mobile.view.gload", getGuiLoadTime());
	    }
	    if (getTotalLoadTime() > 0) {
		metricsObject.put("mobile.view.tload", getTotalLoadTime());
	    }
		if (getAppLoadTime() > 0) {
			metricsObject.put("mobile.view.pload", getAppLoadTime());
		}
	    object.put("metrics", metricsObject);

	    JSONObject tags = new JSONObject();
		tags.put("pageName", name);
		tags.put("network", NetTypeUtil.getNetType());
		object.put("tags", tags);
	} catch (JSONException e) {

	}
	return object;
    }
}
