/*
 * Applies a JSON configuration string. Values from its "direct" object are pushed straight into
 * static settings of LogProcessor and LostRatioStatistics. Values from its "pick" object,
 * including a list of dates, are parsed into a local KiteflyConfig.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class PickupCacher {

    private final Context mContext;
    private final LogProcessor mLogProcessor;
    private static final String PARENT_DIR = "/kitefly_pickup";

    PickupCacher(Context context, LogProcessor processor) {
        mContext = context;
        mLogProcessor = processor;
    }

    /**
     * 配置信息
     */
    private static class KiteflyConfig {
        // 配置的日期
        List<Calendar> dates;
        boolean pickup;
        int net;
        // 上报数据条数阈值
        int threshold;
        // 上报间隔
        int gap;
        // 是否需要计算索引
        boolean calculate_index;
        // 是否需要计算丢失率
        boolean calculate_loss;

        private KiteflyConfig() {
            // dates is never null, so the parse loop can add to it directly.
            dates = new ArrayList<Calendar>();
        }
    }

    void deploy(String config) {
        try {
            // Absent keys read as 0 or false through optInt and optBoolean. A missing "direct"
            // object throws before anything is applied. A missing "pick" object throws after the
            // four direct settings are already in place. Either way the error is only printed.
            if (!TextUtils.isEmpty(config)) {
                JSONObject obj = new JSONObject(config);
                JSONObject pickObj = obj.optJSONObject("pick");
                JSONObject directObj = obj.optJSONObject("direct");
                KiteflyConfig kf = new KiteflyConfig();
                // 上报数据条数阈值
                kf.threshold = directObj.optInt("report_threshold");
                LogProcessor.REQUEST_THRESHOLD = kf.threshold;
                // 上报间隔
                kf.gap = directObj.optInt("report_gap");
                LogProcessor.REQUEST_GAP = kf.gap;
                // 分析索引
                kf.calculate_index = directObj.optBoolean("calculate_index");
                LogProcessor.CALCULATE_INDEX = kf.calculate_index;
                // 分析丢失率
                kf.calculate_loss = directObj.optBoolean("calculate_loss");
                LostRatioStatistics.ISNEED = kf.calculate_loss;
                kf.net = pickObj.optInt("net");
                kf.pickup = pickObj.optBoolean("pickup");
                kf.dates.clear();
                JSONArray arrays = pickObj.optJSONArray("dates");
                if (arrays != null) {
                    int length = arrays.length();
                    for (int i = 0; i < length; i++) {
                        String date = arrays.getString(i);
                        // Each date must be year, month and day joined by underscores. The first
                        // string that fails to parse throws and stops the remaining dates.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA);
                        Calendar calendar = Calendar.getInstance(Locale.CHINA);
                        Date realDate = fmt.parse(date);
                        calendar.setTime(realDate);
                        kf.dates.add(calendar);
                    }
                }
            }
        } catch (Throwable tt) {
            tt.printStackTrace();
        }

    }
}
