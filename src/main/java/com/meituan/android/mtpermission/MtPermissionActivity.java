/*
 * Runs a permission request with no content of its own, then posts the outcome as a
 * PermissionEvent on PermissionBus and finishes without animation. Its settings (permissions, deny
 * message, button labels, package name and settings-button flag) come from the launching intent,
 * or from the saved bundle after recreation. checkPermissions asks the system only for permissions
 * not yet granted. onRequestPermissionsResult sorts the answers and, when a denied permission can
 * no longer show a rationale and a deny message is set, shows a dialog that can open app settings.
 * Returning from settings under request code 20 rechecks without prompting and posts the final
 * result.
 */
package com.meituan.android.mtpermission;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meituan.android.mtpermission.busevent.PermissionBus;
import com.meituan.android.mtpermission.busevent.PermissionEvent;

import java.util.ArrayList;

public class MtPermissionActivity extends AppCompatActivity {

    private String[] permissions;

    private String denyMessage;

    private String cancelText;

    private String settingText;
    String packageName;

    private boolean settingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches pass through this activity's own window; the system prompt and the AlertDialog
        // are separate windows and stay usable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The keys read here must match those written in onSaveInstanceState. When the key is
        // missing, setting_button defaults to true.
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray("permissions");
            denyMessage = savedInstanceState.getString("deny_message");
            cancelText = savedInstanceState.getString("cancel_text");
            settingText = savedInstanceState.getString("setting_text");
            packageName = savedInstanceState.getString("package_name");
            settingButton = savedInstanceState.getBoolean("setting_button", true);
        } else {
            Intent intent = getIntent();
            permissions = intent.getStringArrayExtra("permissions");
            denyMessage = intent.getStringExtra("deny_message");
            cancelText = intent.getStringExtra("cancel_text");
            settingText = intent.getStringExtra("setting_text");
            packageName = intent.getStringExtra("package_name");
            settingButton = intent.getBooleanExtra("setting_button", true);
        }
        // A permissions array is required, because checkPermissions iterates it directly. Passing
        // false allows the system prompt to be shown.
        checkPermissions(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys mirror the restore branch of onCreate, so renaming one side loses that value
        // after recreation.
        outState.putStringArray("permissions", permissions);
        outState.putString("deny_message", denyMessage);
        outState.putString("cancel_text", cancelText);
        outState.putString("setting_text", settingText);
        outState.putString("package_name", packageName);
        outState.putBoolean("setting_button", settingButton);
        super.onSaveInstanceState(outState);
    }

    /**
     * Success carries a null denied list. overridePendingTransition(0, 0) removes the exit
     * animation so the activity leaves without a visible transition.
     */
    private void finishGranted() {
        PermissionBus.getInstance().post(new PermissionEvent(true, null));
        finish();
        overridePendingTransition(0, 0);
    }

    private void finishDenied(ArrayList<String> deniedList) {
        PermissionBus.getInstance().post(new PermissionEvent(false, deniedList));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Collects every permission not in the PERMISSION_GRANTED state. If none remain, it reports
     * success. Otherwise denied=true reports the list without asking again, and denied=false
     * requests only that subset; for example, with {A, B} and A already granted, only B is
     * requested.
     */
    private void checkPermissions(boolean denied) {
        int permissionState;
        ArrayList<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        if (deniedList.isEmpty()) {
            finishGranted();
        } else {
            if (denied) {
                finishDenied(deniedList);
            } else {
                // request code 10, answered in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, deniedList.toArray(new String[deniedList.size()]),
                        10);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays mean the request was cancelled: every permission is rechecked without
        // prompting again, and those still missing are reported as denied.
        if (permissions.length == 0) {
            checkPermissions(true);
            return;
        }
        // The parameter shadows the field and holds only the subset requested in checkPermissions.
        // grantResults is indexed in parallel with it, and only entries equal to PERMISSION_DENIED
        // are collected.
        ArrayList<String> deniedList = new ArrayList<>();
        String permission;
        for (int i = 0; i < permissions.length; i++) {
            permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                deniedList.add(permission);
            }
        }
        // false once a denied permission may no longer be asked for with a rationale
        boolean needRequest = true;
        for (String deniedPermission : deniedList) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)) {
                needRequest = false;
                break;
            }
        }
        if (deniedList.isEmpty()) {
            finishGranted();
        } else if (needRequest || TextUtils.isEmpty(denyMessage)) {
            finishDenied(deniedList);
        } else {
            if (TextUtils.isEmpty(denyMessage)) {
                finishDenied(deniedList);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // When no custom text was passed, the button labels fall back to the library's
                // string resources.
                String closeText = TextUtils.isEmpty(cancelText) ? getString(PermissionResources.StringResources.trip_hplus_mtpermission_close) : cancelText;
                String settingLabel = TextUtils.isEmpty(settingText) ? getString(PermissionResources.StringResources.trip_hplus_mtpermission_setting) : settingText;
                // Because the dialog is not cancelable, Back and outside taps do not dismiss it,
                // so the activity ends only through a button or the settings round trip.
                AlertDialog.Builder permissionDialog = builder.setMessage(denyMessage).setCancelable(false);
                permissionDialog.setNegativeButton(closeText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        finishDenied(deniedList);
                    }
                });
                // When the flag is false, only the close button is offered.
                if (settingButton) {
                    builder.setPositiveButton(settingLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Opens this package's app-details screen. If no activity handles that
                            // action, it falls back to the general app list. Both paths use
                            // request code 20, which onActivityResult handles.
                            try {
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                        .setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, 20);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                                startActivityForResult(intent, 20);
                            }
                        }
                    });
                }
                builder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // back from the settings screen opened by the dialog
            case 20:
                checkPermissions(true);
                break;
            // Any other request code is passed to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
