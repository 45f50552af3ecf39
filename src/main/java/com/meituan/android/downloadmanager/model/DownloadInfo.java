/*
 * Per-URL record: DownloadTask reads url and destDir and moves state through the listed values.
 */
package com.meituan.android.downloadmanager.model;

/**
 * One URL's download. state: 1 new, 2 running, 3 cancelled, 4 failed or timed out, 5 done;
 * all but 2 may be started again.
 */
public class DownloadInfo {
    public String url;
    public int state;
    public String destDir;
    public String reportType;
}
