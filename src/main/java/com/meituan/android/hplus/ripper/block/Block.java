package com.meituan.android.hplus.ripper.block;

import com.meituan.android.hplus.ripper.view.ViewFactory;

/**
 * A unit of the screen; its ViewFactory makes and updates its views. LifecycleBlock is the shown
 * implementer.
 */
public interface Block {
    ViewFactory getViewFactory();
}
