/*
 * A plain holder for one crash row, written to tb_crash by CrashDao.addCrashData and read back by
 * getCrashData; the accessors do no checks.
 */
package com.meituan.android.common.performance.statistics.crash;


/**
 * A stored crash or caught exception.
 */
public class CrashEntity {
    private String log;
    /**
     * CrashDao.deleteCrashData removes rows by this value, so entities sharing it are deleted
     * together.
     */
    private String guid;
    /**
     * Stored in the activity column.
     */
    private String crashActivityName;
    /**
     * Stored in the version column; the accessors are getcVersion and setcVersion.
     */
    private String cVersion;
    private String option;
    /**
     * Stored in the ts INTEGER column; 0 until set.
     */
    private long ts;
    private String uuid;
    /**
     * Stored in the city INTEGER column and read back with getLong.
     */
    private long city;
    private String net;
    private String ch;
    private String os;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getCrashActivityName() {
        return crashActivityName;
    }

    public void setCrashActivityName(String crashActivityName) {
        this.crashActivityName = crashActivityName;
    }

    public String getcVersion() {
        return cVersion;
    }

    public void setcVersion(String cVersion) {
        this.cVersion = cVersion;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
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

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
