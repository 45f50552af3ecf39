/*
 * A plain holder for one stored ANR, filled by AnrDao.getAnrData column by column from tb_anr; the
 * accessors do no checks.
 */
package com.meituan.android.common.performance.statistics.anr;


/**
 * A stored ANR.
 */
public class AnrEntity {
    private String activity;
    /**
     * Filled from the c_activity column; the accessors are getcActivity and setcActivity.
     */
    private String cActivity;
    /**
     * Filled from the main_thread column.
     */
    private String mainThread;
    /**
     * Filled from the other_thread column.
     */
    private String otherThread;
    /**
     * Filled from the trace_file column.
     */
    private String traceFile;
    /**
     * Filled from the error_msg column, with shortMsg from short_msg.
     */
    private String errorMsg;
    private String shortMsg;
    private String guid;
    /**
     * Filled from the version column, not from a column named after this field.
     */
    private String anrVersion;
    /**
     * Filled from the ts INTEGER column; 0 until set.
     */
    private long timestamp;
    private String uuid;
    /**
     * Filled from the city INTEGER column with getLong; 0 until set.
     */
    private long city;
    private String net;
    private String ch;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getcActivity() {
        return cActivity;
    }

    public void setcActivity(String cActivity) {
        this.cActivity = cActivity;
    }

    public String getMainThread() {
        return mainThread;
    }

    public void setMainThread(String mainThread) {
        this.mainThread = mainThread;
    }

    public String getOtherThread() {
        return otherThread;
    }

    public void setOtherThread(String otherThread) {
        this.otherThread = otherThread;
    }

    public String getTraceFile() {
        return traceFile;
    }

    public void setTraceFile(String traceFile) {
        this.traceFile = traceFile;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getShortMsg() {
        return shortMsg;
    }

    public void setShortMsg(String shortMsg) {
        this.shortMsg = shortMsg;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAnrVersion() {
        return anrVersion;
    }

    public void setAnrVersion(String anrVersion) {
        this.anrVersion = anrVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCity() {
        return city;
    }

    public void setCity(long city) {
        this.city = city;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }
}
