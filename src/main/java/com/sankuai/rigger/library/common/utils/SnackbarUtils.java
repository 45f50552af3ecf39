package com.sankuai.rigger.library.common.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.design.widget.k;
import android.view.View;
import android.view.Window;

/**
 * Snackbar helpers
 */
public final class SnackbarUtils {
  /**
   * Does nothing for a null or finishing activity. The snackbar is anchored to the window's
   * content view.
   */
  public static void showSnackbar(final Activity activity, final int titleResId) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    View shadowContainer = null;
    if (activity != null) {
      final Window window = activity.getWindow();
      if (window != null) {
        final View decorView = window.getDecorView();
        if (decorView != null) {
          shadowContainer = decorView.findViewById(android.R.id.content);
        }
      }
    }
    if (shadowContainer != null) {
      // The duration and callback are taken from the new snackbar and passed straight to the
      // manager.
      android.support.design.widget.b snackbar = Snackbar.a(shadowContainer, titleResId);
      k snackbarManager = k.a();
      final int snackbarDuration = snackbar.d;
      k.a snackbarCallback = snackbar.e;
      // Hand the snackbar over to the snackbar manager
      synchronized (snackbarManager.a) {
        // All reads and writes of manager state happen while holding snackbarManager.a.
        if (snackbarManager.d(snackbarCallback)) {
          snackbarManager.c.b = snackbarDuration;
          snackbarManager.b.removeCallbacksAndMessages(snackbarManager.c);
          snackbarManager.a(snackbarManager.c);
        } else {
          if (snackbarManager.e(snackbarCallback)) {
            snackbarManager.d.b = snackbarDuration;
          } else {
            // A new k.b record is made only when neither check matches this callback.
            snackbarManager.d = new k.b(snackbarDuration, snackbarCallback);
          }

          if (snackbarManager.c == null || !snackbarManager.a(snackbarManager.c, 4)) {
            snackbarManager.c = null;
            snackbarManager.b();
          }
        }
      }
    }
  }

  /**
   * Uses whatever ActivityTracker reports as current. If none has started, or the last one
   * stopped, nothing is shown.
   */
  public static void showSnackbarOnTopActivity(final int titleResId) {
    final Activity topActivity = ActivityTracker.getInstance().tracker.getCurrentActivity();
    showSnackbar(topActivity, titleResId);
  }
}
