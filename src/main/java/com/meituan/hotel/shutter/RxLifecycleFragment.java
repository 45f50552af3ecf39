/*
 * Publishes each fragment lifecycle callback as a FragmentEvent on an RxJava BehaviorSubject, on
 * top of the state tracking in StateFragment. Events for coming up (attach, create, view created,
 * start, resume) are emitted after the superclass call. Events for going down (pause through
 * detach) are emitted before it.
 */
package com.meituan.hotel.shutter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle.FragmentEvent;

public class RxLifecycleFragment extends StateFragment {

    /**
     * A BehaviorSubject hands each new subscriber the latest event first, then later ones.
     */
    private final rx.subjects.BehaviorSubject<FragmentEvent> lifecycleSubject = rx.subjects.BehaviorSubject.create();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Startup events go out after super, so lifecycleState already holds the matching value
        // when subscribers run.
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        // Teardown events go out before super, so subscribers run before StateFragment updates
        // lifecycleState.
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }
}
