/*
 * Rate-limits version checks using a timestamp in private SharedPreferences. checkUpdate compares
 * the stored time with now, records the new time, then starts VersionInfoDownloadTask with the
 * installed versionCode, and the task's answer goes to the given listener. Options live on a
 * public field and must be set before checkUpdate, which reads forceCheck on every call.
 */
package com.sankuai.rigger.library.common.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.VersionInfoDownloadTask;
import com.sankuai.rigger.library.common.DeviceInfo;

/**
 * Asks the update server whether a newer version exists, at most once a day unless forced, and
 * hands the answer to an UpdateCheckListener.
 */
public class UpdateController {

    /**
     * The update server's version check.
     */
    static final String CHECK_URL = "http://update.example/check";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    public final Options options = new Options();
    final Activity activity;
    final UpdateManager manager;

    public UpdateController(Activity activity) {
        this.activity = activity;
        this.manager = UpdateManager.getInstance(activity);
    }

    public static final class Options {
        boolean forceCheck;

        /**
         * true checks now, whenever the last check was.
         */
        public Options setForceCheck(boolean forceCheck) {
            this.forceCheck = forceCheck;
            return this;
        }
    }

    public void checkUpdate(UpdateCheckListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("cbox_update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // With nothing stored the default is 0, so the first run always checks. A check made 3
        // hours ago skips this one unless forced. If the clock is set back, checks stay skipped
        // until a day past the stored time.
        if (!options.forceCheck && now - prefs.getLong("last_check", 0) < CHECK_INTERVAL) {
            return;
        }
        // Recorded before the request runs, so a check that fails or gets no answer still counts,
        // and the next unforced one waits a full day.
        prefs.edit().putLong("last_check", now).apply();
        int versionCode = 0;
        try {
            // If the package is not found, versionCode stays 0.
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        new VersionInfoDownloadTask(manager, activity, versionCode, CHECK_URL,
                DeviceInfo.channel, manager.forceUpdate, listener).execute();
    }
}
