/*
 * Supplies a view on demand; LinearLayoutBinder uses it to make placeholders.
 */
package com.meituan.android.hplus.ripper.layout;

import android.view.View;

public interface ViewSource {
    View getView();
}
