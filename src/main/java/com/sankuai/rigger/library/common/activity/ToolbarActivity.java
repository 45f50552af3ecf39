/*
 * Activity base that puts a shared toolbar layout into the window content and then inflates the
 * subclass layout under it. onCreate calls initToolbar right after the superclass setup, so
 * subclasses can use toolbar and contentRoot once their own super.onCreate returns. The toolbar
 * back button is routed to onBackPressed.
 */
package com.sankuai.rigger.library.common.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.widgets.CboxToolbar;

public abstract class ToolbarActivity extends BaseFragmentActivity {
    protected CboxToolbar toolbar;
    protected ViewGroup contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
    }

    protected void initToolbar() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        ViewGroup decorContent = (ViewGroup) this.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        layoutInflater.inflate(R.layout.cbox_rigger_base_toobar_activity, decorContent);
        // The subclass layout is later inflated into this container, not directly into the window
        // content.
        contentRoot = (ViewGroup) decorContent.findViewById(R.id.content_root);
        toolbar = (CboxToolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setOnClickBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        int contentLayoutId = getContentLayoutId();
        // Returning 0 from getContentLayoutId leaves contentRoot empty, so a subclass can add its
        // views by code.
        if (contentLayoutId != 0) {
            layoutInflater.inflate(contentLayoutId, contentRoot);
        }
    }

    protected abstract int getContentLayoutId();
}
