/*
 * Records the most recent lifecycle callback in lifecycleState, setting each value after the
 * superclass call returns. On detach it also clears the support Fragment's child fragment manager
 * through reflection.
 */
package com.meituan.hotel.shutter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

public class StateFragment extends Fragment {

    /**
     * Null until the first onAttach; there is no value for view creation or view destruction.
     */
    protected LifecycleState lifecycleState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleState = LifecycleState.ATTACH;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = LifecycleState.CREATE;
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleState = LifecycleState.START;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleState = LifecycleState.RESUME;
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleState = LifecycleState.PAUSE;
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleState = LifecycleState.STOP;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleState = LifecycleState.DESTROY;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lifecycleState = LifecycleState.DETACH;
        try {
            // Looks up the private field by name on the support Fragment class; setting it to null
            // drops this fragment's current child manager reference.
            Field mChildFragmentManager = Fragment.class.getDeclaredField(
                    "mChildFragmentManager");
            mChildFragmentManager.setAccessible(true);
            mChildFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // If the field is absent or access is refused, the trace is printed and detach still
            // completes.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constants follow the order in which the callbacks above run.
     */
    public enum LifecycleState {
        ATTACH,
        CREATE,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY,
        DETACH
    }

}
