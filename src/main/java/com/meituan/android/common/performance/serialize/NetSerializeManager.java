/*
 * Builds performance and crash payloads and sends them through NetReport or KiteFly, all on the
 * report thread of ThreadManager. startSerialize groups buffered PerfData by uuid into one request
 * per uuid. startCrashReport runs reportCrash, reportAnr and reportStoreCrash in that order, one
 * after another in a single task. Each of the three reads rows through its own DAO, turns them
 * into events, and calls that DAO's delete method only from the success callback of the send. The
 * environment snapshot from PerformanceManager supplies the shared device and app fields. release
 * closes the cache database that the DAOs read from.
 */
package com.meituan.android.common.performance.serialize;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.EnvTracker;
import com.meituan.android.common.kitefly.KiteFly;
import com.meituan.android.common.kitefly.Log;
import com.meituan.android.common.kitefly.ReportStrategy;
import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.report.PerfData;
import com.meituan.android.common.performance.statistics.anr.AnrEntity;
import com.meituan.android.common.performance.statistics.crash.CrashEntity;
import com.meituan.android.common.performance.thread.Task;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSerializeManager {

    /**
     * 序列化上报数据后上报
     */
    public void startSerialize(final Map<String, ArrayList<PerfData>> data) {
        // The whole build and send runs as one task on the report thread, so the caller never
        // waits on JSON work or the network.
        ThreadManager.getInstance().postReport(new Task() {
            @Override
            public void schedule() {
                LogUtil.d("PerformanceManager", "启动统计数据上报");
                Environment environment = PerformanceManager.getEnvironment();
                // Without an environment no request is built, and the passed map is dropped rather
                // than kept for a later call.
                if (environment == null) {
                    return;
                }
                // The same env object is taken once and attached to the request of every uuid in
                // the loop.
                JSONObject mEnv = environment.getEnvironment();
                for (String uuid : data.keySet()) {
                    JSONObject mJson = new JSONObject();
                    JSONArray tsds = new JSONArray();
                    JSONArray logs = new JSONArray();
                    // Example: for one uuid, a log PerfData with 2 entries and a metric PerfData
                    // with 3 entries give logs of length 2 and tsd of length 3.
                    for (PerfData perfData : data.get(uuid)) {
                        for (int i = 0; i < perfData.mData.length(); i++) {
                            // An entry that getJSONObject cannot read as an object throws and is
                            // skipped; the other entries of the same PerfData are still copied.
                            try {
                                // mIsLog decides the target array for every entry of that
                                // PerfData; the object's entries are never split between tsd and
                                // logs.
                                if (perfData.mIsLog) {
                                    logs.put(perfData.mData.getJSONObject(i));
                                } else {
                                    tsds.put(perfData.mData.getJSONObject(i));
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                    try {
                        if (tsds.length() > 0) {
                            mJson.put("tsd", tsds);
                        }
                        // env is always put, but an empty tsd or logs array is left out of the
                        // payload entirely.
                        mJson.put("env", mEnv);
                        if (logs.length() > 0) {
                            mJson.put("logs", logs);
                        }
                    } catch (JSONException e) {
                    }
                    // A uuid whose PerfData held no readable entries sends nothing, so a request
                    // never carries only env.
                    if (tsds.length() > 0 || logs.length() > 0) {
                        NetReport.report(uuid, mJson.toString());
                    }
                }
            }
        });
    }

    /**
     * 上报crash信息
     */
    private void reportCrash() {
        JSONObject jsonObject = null;
        LogUtil.d("PerformanceManager", "crash数据上报开始");
        // Stored crashes are read before the environment check, so a missing environment leaves
        // them in the database for the next run.
        List<CrashEntity> crashEntities = CrashDao.getCrashData();
        if (crashEntities == null || crashEntities.size() == 0) {
            LogUtil.d("PerformanceManager", "crash数据不存在");
            return;
        }
        Environment environment = PerformanceManager.getEnvironment();
        // An empty app name counts the same as a missing environment, and nothing is sent.
        if (environment == null || TextUtils.isEmpty(environment.getAppnm())) {
            return;
        }
        if (crashEntities == null || crashEntities.size() == 0) {
            return;
        }
        JSONObject eventJson = null;
        // Each crash becomes its own request with a single-element evs array, so one failed send
        // does not hold back the others.
        for (int i = 0; i < crashEntities.size(); i++) {
            CrashEntity entity = crashEntities.get(i);
            if (entity == null) {
                continue;
            }

            try {
                // eventJson is rebuilt for each entity before any put, so the finally block never
                // sends the previous entity's event.
                eventJson = new JSONObject();
                eventJson.put("nm", "crash");
                eventJson.put("tm", entity.getTs());
                JSONObject val = new JSONObject();
                val.put("log", entity.getLog());
                val.put("guid", entity.getGuid());
                val.put("c_activity_name", entity.getCrashActivityName());
                val.put("crashVersion", entity.getcVersion());
                if (!TextUtils.isEmpty(entity.getOption())) {
                    val.put("option", entity.getOption());
                }
                eventJson.put("val", val);
            } catch (JSONException e) {

            } finally {
                if (eventJson != null) {
                    JSONArray evs = new JSONArray();
                    evs.put(eventJson);
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("evs", evs);
                    } catch (JSONException e1) {
                    }
                    try {
                        jsonObject.put("ch", entity.getCh());
                        jsonObject.put("ct", "android");
                        jsonObject.put("dm", environment.getDeviceType());
                        jsonObject.put("sc", environment.getSc());
                        jsonObject.put("cityid", entity.getCity());
                        // uuid falls back from the crash's own value to the environment's, and
                        // then to an empty string, so the field is never JSON null.
                        String uuid = entity.getUuid();
                        if (TextUtils.isEmpty(uuid)) {
                            uuid = environment.getUuid() == null ? "" : environment.getUuid();
                        }
                        jsonObject.put("uuid", uuid);
                        jsonObject.put("app", environment.getAppVersion());
                        jsonObject.put("net", entity.getNet());
                        jsonObject.put("os", entity.getOs());
                        jsonObject.put("appnm", environment.getAppnm());
                        jsonObject.put("brand", environment.getDeviceProvider());
                        jsonObject.put("model", environment.getDeviceType());
                        jsonObject.put("did", environment.getDeviceId());
                        jsonObject.put("uid", environment.getUid());
                    } catch (JSONException e1) {
                    }
                    // The body is form style, "type=stat&content=" followed by the URL-encoded
                    // JSON text, sent as one string.
                    String builder = "type=" + "stat" + "&content=";
                    String content = "";
                    try {
                        content = URLEncoder.encode(jsonObject.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(content)) {
                        return;
                    } else {
                        builder += content;
                    }

                    LogUtil.d("PerformanceManager", "crash数据为:"+jsonObject.toString());

                    // The callback captures this iteration's entity, so the guid it deletes
                    // belongs to the request that returned the status.
                    NetReport.crashReport("http://report.example/data/collect.json", builder, new NetCallback() {
                        @Override
                        public void onLoadFinish(int statusCode) {

                            // A stored crash is deleted only after its own HTTP 200; any other
                            // status keeps it for the next startCrashReport.
                            if (statusCode == 200) {
                                CrashDao.deleteCrashData(entity.getGuid());
                            }
                        }
                    });
                }
            }


        }
        LogUtil.d("PerformanceManager", "crash数据上报完毕");
    }

    /**
     * 上报ANR信息
     */

    private void reportAnr() {
        // The ANR send builds a KiteFly client from the Context, so a missing Context stops the
        // report as surely as a missing environment does.
        Context context = PerformanceManager.getContext();
        final Environment environment = PerformanceManager.getEnvironment();
        if (context == null || environment == null) {
            return;
        }
        // Rows with a trace file are preferred. A row without one is added only if it does not
        // repeat a nearby row that has a file.
        final List<AnrEntity> datas = AnrDao.getAnrData();
        final List<Log> logs = new ArrayList<>();
        if (datas.size() > 0) {
            // 从DB取anr文件,存在文件与不存在文件对比，过滤不存在文件的 && 5s内的;
            List<AnrEntity> hasFiles = new ArrayList<>();
            List<AnrEntity> noFiles = new ArrayList<>();
            // A null row is skipped here and so never reaches the log list.
            for (int i = 0; i < datas.size(); i++) {
                AnrEntity entity = datas.get(i);
                if (entity == null) {
                    continue;
                }
                if (TextUtils.isEmpty(entity.getTraceFile())) {
                    noFiles.add(entity);
                } else {
                    hasFiles.add(entity);
                }
            }
            // When no row has a trace file, every non-null row is reported as is.
            if (hasFiles.size() <= 0) {
                hasFiles.addAll(noFiles);
            } else {
                // size is fixed before the loop, so a row without a file is compared only with
                // rows that have files; two close rows without files both survive.
                int size = hasFiles.size();
                for (int j = 0; j < noFiles.size(); j++) {
                    AnrEntity anrNoFile = noFiles.get(j);
                    boolean isUsable = true;
                    for (int i = 0; i < size; i++) {
                        AnrEntity anrHasFile = hasFiles.get(i);
                        // Example: a row with a file at ts 10000 and one without at 13000, both
                        // with the same shortMsg, differ by 3000 ms, which is within 5000, so the
                        // second is dropped; at 16000 the gap is 6000 and it is kept.
                        if (Math.abs((anrHasFile.getTimestamp() - anrNoFile.getTimestamp())) <= 5 * 1000
                            && TextUtils.equals(anrHasFile.getShortMsg(), anrNoFile.getShortMsg())) {
                            isUsable = false;
                        }
                    }
                    if (isUsable) {
                        hasFiles.add(anrNoFile);
                    }
                }
            }

            for (int i = 0; i < hasFiles.size(); i++) {
                AnrEntity entity = hasFiles.get(i);
                Log.Builder logBuilder = new Log.Builder();
                logBuilder.type("anr");
                logBuilder.ts(entity.getTimestamp());
                // The log text is the activity followed by a newline and the main-thread dump; the
                // other fields travel in the optional map.
                logBuilder.log(entity.getActivity() + "\n" + entity.getMainThread());

                Map<String, Object> optional = new HashMap<>();
                optional.put("otherThread", entity.getOtherThread());
                optional.put("tracesInfo", entity.getTraceFile());
                optional.put("guid", entity.getGuid());
                optional.put("activity", entity.getActivity());
                optional.put("c_activity_name", entity.getcActivity());
                optional.put("anrVersion", entity.getAnrVersion());
                optional.put("errorInfo", entity.getErrorMsg());
                optional.put("desc", entity.getShortMsg());
                optional.put("ch", entity.getCh());
                // cityid goes into the ANR map as a String, while reportStoreCrash puts the raw
                // value.
                optional.put("cityid", String.valueOf(entity.getCity()));
                optional.put("net", entity.getNet());
                logBuilder.optional(optional);
                logs.add(logBuilder.build());
            }
            if (logs.size() > 0) {
                KiteFly.Builder krBuilder = new KiteFly.Builder(context);
                krBuilder.envTracker(new EnvTracker() {
                    @Override
                    public String obtainToken() {
                        return environment.getToken();
                    }

                    @Override
                    public String obtainDeviceId() {
                        // The device id comes from the first row as read from AnrDao, not from the
                        // filtered list, and falls back to the environment uuid when that row's
                        // uuid is empty.
                        String uuid = datas.get(0).getUuid();
                        return TextUtils.isEmpty(uuid) ? environment.getUuid() : uuid;
                    }

                    @Override
                    public String obtainType() {
                        return "anr";
                    }
                }).reportStrategy(new ReportStrategy() {
                    @Override
                    public boolean needToReport(String type, int count) {
                        // The client reports only batches of type "anr" with at least one entry.
                        return "anr".equals(type) && count > 0;
                    }
                });
                krBuilder.build().report(logs, new KiteFly.ReportCallback() {
                    @Override
                    public void done(boolean ok) {
                        if (ok) {
                            // AnrDao.deleteAnrData runs only when done reports ok, so a failed
                            // send leaves the stored rows for the next startCrashReport.
                            AnrDao.deleteAnrData();
                        }
                    }
                });
            }
        }
    }

    /**
     * 上报store crash
     */

    private void reportStoreCrash() {
        Context context = PerformanceManager.getContext();
        final Environment environment = PerformanceManager.getEnvironment();
        if (context == null || environment == null) {
            return;
        }
        // StoreCrashDao.getCrashData returns an empty list instead of null, so the loop needs no
        // null check on the list.
        final List<CrashEntity> crashEntities = StoreCrashDao.getCrashData();
        List<Log> logs = new ArrayList<>();
        for (int i = 0; i < crashEntities.size(); i++) {
            CrashEntity entity = crashEntities.get(i);
            if (entity == null) {
                continue;
            }
            Log.Builder logBuilder = new Log.Builder();
            // Stored exceptions go out under the type "catchexception"; the same string must match
            // obtainType and needToReport below.
            logBuilder.type("catchexception");
            logBuilder.ts(entity.getTs());
            logBuilder.log(entity.getLog());

            Map<String, Object> optional = new HashMap<>();
            optional.put("guid", entity.getGuid());
            optional.put("c_activity_name", entity.getCrashActivityName());
            optional.put("crashVersion", entity.getcVersion());
            optional.put("ch", entity.getCh());
            optional.put("cityid", entity.getCity());
            optional.put("net", entity.getNet());
            // option is added only when it is non-empty, so the key is absent rather than blank.
            if (!TextUtils.isEmpty(entity.getOption())) {
                optional.put("option", entity.getOption());
            }
            logBuilder.optional(optional);
            logs.add(logBuilder.build());
        }
        if (logs.size() > 0) {
            KiteFly.Builder krBuilder = new KiteFly.Builder(context);
            krBuilder.envTracker(new EnvTracker() {
                @Override
                public String obtainToken() {
                    return environment.getToken();
                }

                @Override
                public String obtainDeviceId() {
                    String uuid = "";
                    // get(0) is reached only when logs is non-empty, which means the list has at
                    // least one element.
                    if (crashEntities.get(0) != null) {
                        uuid = crashEntities.get(0).getUuid() ;
                    }
                    return TextUtils.isEmpty(uuid) ? environment.getUuid() : uuid;
                }

                @Override
                public String obtainType() {
                    return "catchexception";
                }
            }).reportStrategy(new ReportStrategy() {
                @Override
                public boolean needToReport(String type, int count) {
                    return "catchexception".equals(type) && count > 0;
                }
            });
            krBuilder.build().report(logs, new KiteFly.ReportCallback() {
                @Override
                public void done(boolean ok) {
                    if (ok) {
                        // StoreCrashDao.deleteCrashData clears the whole tb_store_crash table, and
                        // it does so only after KiteFly reports success.
                        StoreCrashDao.deleteCrashData();
                    }
                }
            });
        }
    }

    /**
     * 启动crash上报
     */
    public void startCrashReport() {
        // One task runs the three reports in order on the report thread, so they never run at the
        // same time as each other.
        ThreadManager.getInstance().postReport(new Task() {
            @Override
            public void schedule() {
                reportCrash();
                reportAnr();
                reportStoreCrash();
            }
        });
    }

    public void release() {
        // close is called on the shared helper before its static release. Any DAO used after this
        // would be working with the helper that was closed.
        CacheDBHelper.getInstance().close();
        CacheDBHelper.release();
    }
}
