/*
 * Mutable data holder with public fields and no logic. diffInfo groups the values for a diff
 * download: a URL, two MD5 strings, a channel and an extra string map. As a reference field it
 * stays null unless it is set.
 */
package com.meituan.android.uptodate.model;

import java.util.Map;

/**
 * The update server's answer, read from its JSON by field name.
 */
public class VersionInfo {
    /**
     * Whether a newer version than the asking one exists.
     */
    public boolean isUpdated;
    public boolean forceupdate;
    public int currentVersion;
    public String versionname;
    public String changeLog;
    public String appHttpsUrl;
    public DiffInfo diffInfo;

    public static class DiffInfo {
        public String diffHttpsUrl;
        public String md5Diff;
        public String md5New;
        public String channel;
        public Map<String, String> extraInfo;
    }
}
