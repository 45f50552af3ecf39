/*
 * A Toolbar that inflates its own layout with a title, a back button and a menu container, and
 * passes their clicks to listeners set by callers. Views are looked up in onFinishInflate, so
 * setTitle and getTitle work only after it has run. Listeners are read at click time, so they can
 * be set or replaced after inflation.
 */
package com.sankuai.rigger.library.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.rigger.library.R;

/**
 * CBox 通用 Toolbar
 */
public class CboxToolbar extends Toolbar {
  private TextView titleView;
  private View backView;
  public LinearLayout menuContainer;

  public CboxToolbar(Context context) {
    super(context);
    initView(context);
    // A toolbar created in code is not inflated from XML, so the framework never calls
    // onFinishInflate; calling it here binds the views.
    onFinishInflate();
  }

  public CboxToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public CboxToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    inflate(context, R.layout.cbox_toolbar, this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    final Context context = getContext();
    titleView = (TextView) findViewById(R.id.toolbar_title);
    backView = findViewById(R.id.toolbar_back);
    menuContainer = (LinearLayout) findViewById(R.id.toolbar_menu_container);

    // With no custom back listener, a click calls onBackPressed when the context is an Activity,
    // and otherwise does nothing.
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (backListener != null) {
          backListener.onClick(v);
        } else if (context instanceof Activity) { //默认逻辑
          ((Activity) context).onBackPressed();
        }
      }
    });
    menuContainer.setOnClickListener(menuClickListener);
  }

  @Override
  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }

  @Override
  public CharSequence getTitle() {
    CharSequence t = titleView.getText();
    // An empty title text is reported as no title, that is, null.
    if ("".equals(t)) {
      return null;
    }
    return t;
  }

  private OnClickListener backListener;
  private OnClickListener menuItemListener;

  public void setOnClickBackListener(OnClickListener listener) {
    backListener = listener;
  }

  public void setOnClickMenuItemListener(OnClickListener listener) {
    menuItemListener = listener;
  }

  /**
   * Forwards menu clicks to the listener from setOnClickMenuItemListener, and ignores them while
   * none is set.
   */
  public OnClickListener menuClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (menuItemListener != null) {
        menuItemListener.onClick(v);
      }
    }
  };
}
