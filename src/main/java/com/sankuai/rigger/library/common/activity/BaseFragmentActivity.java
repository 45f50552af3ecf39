/*
 * Base activity that records load timing and manages fragments inside one container. The timing
 * starts in onCreate, the GUI load time is flagged in onResume, and timing ends in onStop. The two
 * helpers each build and commit one fragment transaction.
 */
package com.sankuai.rigger.library.common.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.meituan.android.common.performance.PerformanceManager;

import java.util.List;

public class BaseFragmentActivity extends com.trello.rxlifecycle.components.support.RxAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PerformanceManager.loadTimePerformanceStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime(this);
    }


    @Override
    protected void onStop() {
        // Ends the timing before super.onStop, so the measurement closes before the stop work of
        // the superclass runs.
        PerformanceManager.loadTimePerformanceEnd(this);
        super.onStop();
    }

    protected final void addFragments(int containerId, List<Fragment> fragments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(containerId, fragment);
        }

        // An empty list still commits a transaction, which adds nothing.
        transaction.commit();
    }

    protected final void showFragment(List<Fragment> fragments, Fragment show) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment item : fragments) {
            // Matches by identity; if show is not in the list, every fragment is hidden.
            if (item == show) {
                transaction.show(item);
            } else {
                transaction.hide(item);
            }
        }

        transaction.commit();
    }
}
