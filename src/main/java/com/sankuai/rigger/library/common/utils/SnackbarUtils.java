/*
 * Shows a long Snackbar anchored to an activity's content view, either for a given activity or for
 * the one that ActivityTracker reports as current.
 */
package com.sankuai.rigger.library.common.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;

/**
 * Snackbar helpers
 */
public final class SnackbarUtils {
  public static void showSnackbar(final Activity activity, final int titleResId) {
    // A null or finishing activity, or a window without a content view, makes the call a no-op.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    View contentView = null;
    if (activity != null) {
      final Window window = activity.getWindow();
      if (window != null) {
        final View decorView = window.getDecorView();
        if (decorView != null) {
          contentView = decorView.findViewById(android.R.id.content);
        }
      }
    }
    if (contentView != null) {
      Snackbar.make(contentView, titleResId, Snackbar.LENGTH_LONG).show();
    }
  }

  public static void showSnackbarOnTopActivity(final int titleResId) {
    // This is null when no tracked activity is started, and then nothing is shown.
    final Activity topActivity = ActivityTracker.getInstance().tracker.getCurrentActivity();
    showSnackbar(topActivity, titleResId);
  }
}
