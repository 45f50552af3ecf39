/*
 * Customizes CommitBar with its own layout and exposes that layout's commit container and progress
 * bar. Both views are looked up after the parent binds its views, so the getters return null until
 * bindViews has run.
 */
package com.sankuai.rigger.library.common.widgets.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meituan.hotelplus.forms.commitbar.CommitBar;
import com.sankuai.rigger.library.R;

/**
 * Only the two-argument constructor exists, so instances come from XML inflation or from code that
 * supplies attributes.
 */
public class CboxCommitBar extends CommitBar {

  public CboxCommitBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.cbox_forms_cbox_commit_bar;
  }

  protected RelativeLayout commitContainer;
  protected ProgressBar progressBar;

  @Override
  protected final void bindViews(final Context context) {
    super.bindViews(context);

    commitContainer = (RelativeLayout) findViewById(R.id.forms_commit_container);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
  }

  public RelativeLayout getCommitContainer() {
    return commitContainer;
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }
}
