/*
 * Runs the app's entry screen. Each resume resets the analytics page name. The main button logs a
 * click and opens the /device_init route. On creation the activity requests phone-state
 * permission, and each permission result is handled on its own. A grant initializes device info
 * and starts a forced update check. A denial shows a dialog whose only button closes the activity.
 */
package com.sankuai.rigger.library;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.meituan.android.common.statistics.Statistics;
import com.meituan.android.common.statistics.utils.AppUtil;
import com.sankuai.rigger.library.common.DeviceInfo;
import com.sankuai.rigger.library.common.activity.BaseFragmentActivity;
import com.sankuai.rigger.library.common.update.UpdateCheckListener;
import com.sankuai.rigger.library.common.update.UpdateController;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.common.utils.PermissionUtils;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.Observable;
import rx.functions.Action1;

public class MainActivity extends BaseFragmentActivity {
    /**
     * ensureEach emits one Permission per entry here, so adding permissions makes the subscriber
     * below run once for each of them.
     */
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE
    };
    private TextView mainButton;
    @Override
    protected void onResume() {
        // The page key is rebuilt on every resume, and the page id matches the one sent with the
        // button's click event.
        final String pageInfoKey = AppUtil.generatePageInfoKey(MainActivity.this);
        final String pageCid = "c_532723tb";
        Statistics.resetPageName(pageInfoKey, pageCid);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbox_main_activity);
        mainButton = (TextView) findViewById(R.id.btn_main);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 进行打点
                final String pageInfoKey = AppUtil.generatePageInfoKey(MainActivity.this);
                final String event = "b_ynk3ljni";
                // The click is recorded before navigation, so it is logged even if no activity can
                // handle the URI.
                Statistics.getChannel().writeModelClick(pageInfoKey, event, null, "c_532723tb");
                android.net.Uri uri = CboxUriUtils.buildCboxUri("/device_init");
                // ACTION_VIEW on a built route URI lets whichever activity is registered for
                // /device_init open, instead of naming a class directly.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // just(null) is only a single trigger item; the compose step turns it into the permission
        // request and its per-permission results.
        Observable.just(null).compose(new RxPermissions(this).ensureEach(requiredPermissions))
                .subscribe(new Action1<Permission>() {
            @Override
            public void call(Permission result) {
                if (result.granted) {
                    // Device info is initialized only after phone-state access is granted, and it
                    // runs before the update check.
                    DeviceInfo.init(MainActivity.this);
                    UpdateController controller = new UpdateController(MainActivity.this);
                    // Forcing the check makes it run on every launch that gets the permission.
                    controller.options.setForceCheck(true);
                    // The listener is given the same controller so it can act on the check's
                    // outcome.
                    controller.checkUpdate(new UpdateCheckListener(controller, MainActivity.this));
                } else {
                    Context context = MainActivity.this;
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    // 权限被拒绝时提示用户，确认后退出
                    if (context != null && result != null && !result.granted) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // When no label is found, no dialog appears and the activity stays open.
                        String permissionName = PermissionUtils.getPermissionLabel(context, result);
                        if (permissionName != null) {
                            // A true rationale flag means the user may still be asked again, and a
                            // false one means the request was permanently denied, so each case
                            // gets its own message with the permission label filled in.
                            builder.setMessage(context.getString(result.shouldShowRequestPermissionRationale
                                    ? R.string.cbox_permissions_rationale
                                    : R.string.cbox_permissions_rationale_denied, permissionName));
                            builder.setPositiveButton(R.string.cbox_ok, okListener);
                            // Because the dialog can't be dismissed, OK and its finish() are the
                            // only way out.
                            builder.setCancelable(false);
                            builder.create().show();
                        }
                    }
                }
            }
        });
    }
}
