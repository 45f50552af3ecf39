/*
 * Adds an "add control box" item to the toolbar menu that opens the /add_control_box route. When
 * an intent is delivered to a running instance with configFailed=true in its URI, it shows a
 * configuration-error snackbar.
 */
package com.sankuai.rigger.library.choice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.activity.ToolbarActivity;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.common.utils.SnackbarUtils;

public class ChooseControlBoxActivity extends ToolbarActivity {
    @Override
    protected final int getContentLayoutId() {
        return R.layout.cbox_choose_control_box_activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在工具栏上添加菜单项
        Context context = toolbar.getContext();
        if (context != null) {
            // The item is inflated without attaching and then added by hand. Its clicks go to the
            // toolbar's shared menu listener, and the listener set below picks the action by view
            // id.
            View menuItem = LayoutInflater.from(context).inflate(R.layout.cbox_menu_item_add_control_box, toolbar.menuContainer, false);
            menuItem.setOnClickListener(toolbar.menuClickListener);
            toolbar.menuContainer.addView(menuItem);
        }
        this.toolbar.setOnClickMenuItemListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.cbox_menu_item_add_control_box) {
                    android.net.Uri uri = CboxUriUtils.buildCboxUri("/add_control_box");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * This runs only for intents delivered to an existing instance; the intent that first starts
     * the activity is not checked for configFailed.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        android.net.Uri uri = intent.getData();
        if (uri != null) {
            String configFailed = uri.getQueryParameter("configFailed");
            // Boolean.valueOf is true only for "true" in any case: a missing parameter (null), "1"
            // or "yes" all give false.
            if (Boolean.valueOf(configFailed)) {
                SnackbarUtils.showSnackbar(this, R.string.cbox_control_box_config_error);
            }
        }
    }
}
