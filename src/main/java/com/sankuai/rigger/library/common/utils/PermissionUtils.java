package com.sankuai.rigger.library.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.tbruyelle.rxpermissions.Permission;

/**
 * Permission Utils
 */
public final class PermissionUtils {
  /**
   * Get human-readable permission label
   * @param context context
   * @param permissionResult permission
   * @return human-readable label, or null if no such permission
   */
  public static String getPermissionLabel(final Context context, final Permission permissionResult) {
    // Returns null for a null context, a null permission or an unknown permission name.
    String label = null;
    if (context != null && permissionResult != null) {
      Context appContext = context.getApplicationContext();
      // The application context is used only to reach the PackageManager.
      final PackageManager pm = appContext.getPackageManager();
      final String permission = permissionResult.name;
      try {
        final PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
        // loadLabel gives the localized label if there is one, and otherwise a non-localized label
        // or the permission name.
        label = permissionInfo.loadLabel(pm).toString();
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return label;
  }
}
