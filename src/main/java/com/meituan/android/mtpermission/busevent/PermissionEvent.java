/*
 * Both fields are final, but the denied list is stored as passed and not copied, so later changes
 * to it show through.
 */
package com.meituan.android.mtpermission.busevent;

import java.util.ArrayList;

/**
 * Result of MtPermissionActivity, posted on PermissionBus.
 */
public final class PermissionEvent {

    public final boolean granted;

    public final ArrayList<String> deniedPermissions;

    public PermissionEvent(boolean granted, ArrayList<String> deniedPermissions) {
        this.granted = granted;
        this.deniedPermissions = deniedPermissions;
    }
}
