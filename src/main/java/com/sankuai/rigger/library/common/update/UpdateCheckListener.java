/*
 * Handles the update library's callbacks for one activity. onResult writes the found version onto
 * the shared UpdateManager, sets this object as manager.listener, and shows the offer. Once the
 * download starts, onStateChanged and onProgress share a single progress dialog through the
 * progressDialog field. onResult and onStateChanged return early once the activity is finishing,
 * so no dialog opens on a dying window. onProgress only acts while a dialog exists.
 */
package com.sankuai.rigger.library.common.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.meituan.android.uptodate.PatchSupportCheckTask;
import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.UpdateResources;
import com.meituan.android.uptodate.interfac.UpdateCallback;
import com.meituan.android.uptodate.interfac.UpdateListener;
import com.meituan.android.uptodate.model.VersionInfo;
import com.sankuai.rigger.library.R;

/**
 * Offers a found update in a dialog (a forced one can only be taken or the app left), starts the
 * download on consent and shows its progress.
 */
public class UpdateCheckListener implements UpdateCallback, UpdateListener {

    /**
     * The same value is set as manager.source and passed to PatchSupportCheckTask.
     */
    static final String SOURCE = "rigger";

    final UpdateController controller;
    final Activity activity;
    /**
     * Non-null only from state 4 until one of states 7, 8 or 9. It keeps a second dialog from
     * opening.
     */
    ProgressDialog progressDialog;

    public UpdateCheckListener(UpdateController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onResult(final VersionInfo versionInfo) {
        // Nothing is shown for a null answer, a version that is not newer, or an activity that is
        // already finishing.
        if (versionInfo == null || !versionInfo.isUpdated || activity.isFinishing()) {
            return;
        }
        final UpdateManager manager = controller.manager;
        // These fields go onto the shared manager before the dialog appears, so they are in place
        // when the positive button hands the manager to PatchSupportCheckTask.
        manager.versionInfo = versionInfo;
        manager.listener = this;
        manager.silent = false;
        manager.source = SOURCE;
        // Either flag forces the update. For example, if forceupdate is false but
        // manager.forceUpdate is true, the update is still forced.
        final boolean forced = versionInfo.forceupdate || manager.forceUpdate;
        // A forced dialog cannot be dismissed with back or an outside touch, which leaves only its
        // two buttons. An empty versionname fills the title with an empty string rather than null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.cbox_update_title, TextUtils.isEmpty(versionInfo.versionname) ? "" : versionInfo.versionname))
                .setMessage(versionInfo.changeLog)
                .setCancelable(!forced)
                .setPositiveButton(R.string.cbox_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PatchSupportCheckTask(manager, SOURCE).execute();
                    }
                })
                .setNegativeButton(forced ? R.string.cbox_update_exit : R.string.cbox_update_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For a forced update the negative button finishes this activity.
                                // Otherwise the click only lets the dialog close.
                                if (forced) {
                                    activity.finish();
                                }
                            }
                        });
        builder.show();
    }

    @Override
    public void onStateChanged(int state, VersionInfo versionInfo) {
        if (activity.isFinishing()) {
            return;
        }
        // The null check stops a repeated state 4 from stacking dialogs. The dialog is not
        // cancelable, so the user cannot dismiss it while it shows.
        if (state == 4 && progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(activity.getString(R.string.cbox_update_downloading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (state == 7 || state == 8 || state == 9) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Reset so a later state 4 can open a fresh dialog and onProgress stops updating a
                // dismissed one.
                progressDialog = null;
            }
            if (state == 8) {
                Toast.makeText(activity, UpdateResources.StringResources.update_download_failed, Toast.LENGTH_SHORT).show();
            } else if (state == 9) {
                Toast.makeText(activity, UpdateResources.StringResources.update_download_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onProgress(long written, long count) {
        // A count of 0 or below means no known total, so it is skipped rather than setting a zero
        // maximum.
        if (progressDialog != null && count > 0) {
            // Scaled to KiB so totals up to about 2 TiB fit in an int. For example, 5,242,880 of
            // 10,485,760 bytes shows as 5120 of 10240.
            progressDialog.setMax((int) (count / 1024));
            progressDialog.setProgress((int) (written / 1024));
        }
    }
}
