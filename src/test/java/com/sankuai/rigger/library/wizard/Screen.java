package com.sankuai.rigger.library.wizard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a user reads on a screen: a snackbar's text. */
public final class Screen {
    private Screen() {
    }

    public static boolean snackbarShows(Activity activity, int resId) {
        return find(activity.getWindow().getDecorView(), activity.getString(resId));
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && view.getId() == android.support.design.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
