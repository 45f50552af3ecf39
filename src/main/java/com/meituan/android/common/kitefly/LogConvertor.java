/*
 * Turns logs into JSON request bodies from three sources: one live Log, cached rows from
 * LogCacher, and a caller's batch with an EnvTracker. All three share entry for each log, env for
 * device and app details, and batch for the wrapper, so every body has the same shape. Cached rows
 * are split by category and then by token, because one body carries one env and so one token.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.CommonUtils;
import com.meituan.uuid.d;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON batches sent to the log server:
 * {"category":..,"env":{token, deviceId, app and os versions..},"logs":[{"type":tag,"log":..,
 * "ts":"ms","tags":{optional},..}]}. Every entry has one "tags" key and a quoted "ts", which the
 * loss-ratio and created-time counters look for.
 */
class LogConvertor {

    private static final String DEFAULT_CATEGORY = "fe_perf_report";

    static String populateLog(Context context, Log log) throws JSONException {
        JSONArray logs = new JSONArray();
        // Status and thread fields come from the Log as KiteFly and Log.Builder set them.
        logs.put(entry(log.tag, log.log, log.ts > 0 ? log.ts : System.currentTimeMillis(), log.optional,
                log.status, log.threadName, String.valueOf(log.threadId), log.isMainThread,
                CommonUtils.obtainProcessName(context), CommonUtils.obtainAppVersion(context)));
        String category = TextUtils.isEmpty(log.reportChannel) ? DEFAULT_CATEGORY : log.reportChannel;
        // The token is resolved at send time here, while cached rows carry the token they were
        // inserted with.
        return batch(category, env(context, KiteFly.obtainToken(context), d.a().b(context)), logs);
    }

    /**
     * One body per category and token, mapped to the rows it carries.
     */
    static Map<String, List<LogEntity>> populateCacheLog(Context context,
            Map<String, List<LogEntity>> entities) throws JSONException {
        // Keys are whole body strings and each value lists the rows that body carries, so exactly
        // those rows can be deleted after a successful send.
        Map<String, List<LogEntity>> ret = new LinkedHashMap<String, List<LogEntity>>();
        if (entities == null) {
            return ret;
        }
        String deviceId = d.a().b(context);
        for (Map.Entry<String, List<LogEntity>> item : entities.entrySet()) {
            Map<String, List<LogEntity>> byToken = new LinkedHashMap<String, List<LogEntity>>();
            for (LogEntity e : item.getValue()) {
                // A null token is grouped with empty ones under "", and env then sends "" as the
                // token.
                String token = e._token == null ? "" : e._token;
                List<LogEntity> list = byToken.get(token);
                if (list == null) {
                    list = new ArrayList<LogEntity>();
                    byToken.put(token, list);
                }
                list.add(e);
            }
            for (Map.Entry<String, List<LogEntity>> group : byToken.entrySet()) {
                JSONArray logs = new JSONArray();
                for (LogEntity e : group.getValue()) {
                    logs.put(entry(e._type, e._log, e._time, e._tags, e._status, e._threadName,
                            e._threadId, e._isMainThread == 1, e._processName, e._aversion));
                }
                // E.g. one category with rows of tokens t1, t2, t1 gives two bodies: t1 with the
                // first and third rows, t2 with the second.
                ret.put(batch(item.getKey(), env(context, group.getKey(), deviceId), logs), group.getValue());
            }
        }
        return ret;
    }

    /**
     * The body for a batch given to KiteFly.Builder: token, device id and type from the tracker.
     */
    static String populateLogs(Context context, List<Log> list, EnvTracker tracker) throws JSONException {
        JSONArray logs = new JSONArray();
        // Read once for the whole list, not once per log.
        String process = CommonUtils.obtainProcessName(context);
        String version = CommonUtils.obtainAppVersion(context);
        for (Log log : list) {
            logs.put(entry(log.tag, log.log, log.ts > 0 ? log.ts : System.currentTimeMillis(),
                    log.optional, log.status, log.threadName, String.valueOf(log.threadId),
                    log.isMainThread, process, version));
        }
        JSONObject env = env(context, tracker.obtainToken(), tracker.obtainDeviceId());
        // For these batches the type goes only into env, and the category is always the default.
        env.put("type", tracker.obtainType());
        return batch(DEFAULT_CATEGORY, env, logs);
    }

    private static JSONObject entry(String type, String text, long ts, String tags, int status,
            String threadName, String threadId, boolean mainThread, String process, String appVersion)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("log", text);
        // Sent as a quoted string, e.g. 1234 becomes "1234".
        o.put("ts", String.valueOf(ts));
        // Always an object: null or empty text becomes {}, and text that is not a JSON object
        // throws JSONException, which fails the whole body.
        o.put("tags", TextUtils.isEmpty(tags) ? new JSONObject() : new JSONObject(tags));
        o.put("status", status);
        o.put("thread", threadName);
        o.put("threadId", threadId);
        o.put("mainThread", mainThread);
        o.put("process", process);
        o.put("appVersion", appVersion);
        return o;
    }

    private static JSONObject env(Context context, String token, String deviceId) throws JSONException {
        JSONObject env = new JSONObject();
        env.put("token", token);
        env.put("deviceId", deviceId);
        env.put("os", "Android");
        env.put("osVersion", Build.VERSION.RELEASE);
        env.put("sdkVersion", KiteFly.VERSION);
        env.put("appVersion", CommonUtils.obtainAppVersion(context));
        env.put("pkg", CommonUtils.obtainPackageName(context));
        env.put("mccmnc", CommonUtils.obtainMccmnc(context));
        return env;
    }

    private static String batch(String category, JSONObject env, JSONArray logs) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("category", category);
        o.put("env", env);
        o.put("logs", logs);
        return o.toString();
    }
}
