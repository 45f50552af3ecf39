/*
 * Robolectric tests of delayed transitions on a FrameLayout root holding one child, attached as an
 * activity's content. Each test queues work through TransitionManager and then drives the main
 * looper by hand, either with an explicit pre-draw dispatch or with idle calls. Fades made by
 * fade() record their start and end callbacks in the shared events list, and the tests compare
 * that list against the expected order. The pending-transitions map for the root is checked as
 * well: it holds one transition while it runs, is empty once it ends, and has no entry when the
 * root was detached before drawing.
 */
package android.support.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransitionManagerTest {
    Activity activity;
    FrameLayout root;
    View child;
    /**
     * Ordered log of listener callbacks, compared whole in each test; JUnit builds a new test
     * object per method, so no entries carry over between tests.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        child = new View(activity);
        root.addView(child, 100, 100);
        activity.setContentView(root);
        // Runs everything posted to the main looper during setup, so each test starts from an idle
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Transition fade(final String name) {
        Fade fade = new Fade();
        // At 100 ms, the fade ends well inside the one second of looper time the tests advance, so
        // both start and end are recorded.
        fade.setDuration(100);
        fade.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                events.add(name + " start");
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                events.add(name + " end");
            }
        });
        return fade;
    }

    @Test
    public void delayedTransitionPlaysOnNextDrawAndClearsItsRoot() {
        TransitionManager.beginDelayedTransition(root, fade("first"));
        // The root is already waiting for its pre-draw, so this one is dropped.
        TransitionManager.beginDelayedTransition(root, fade("second"));
        child.setVisibility(View.INVISIBLE);

        // Fires pre-draw directly rather than waiting for a frame; the queued transition starts
        // here, so the root has exactly one running transition.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, TransitionManager.getPendingTransitions().get(root).size());

        // One second of looper time covers the 100 ms fade, so the end callback fires and the
        // root's list empties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("first start", "first end"), events);
        assertEquals(0, TransitionManager.getPendingTransitions().get(root).size());
    }

    @Test
    public void rootDetachedBeforeDrawPlaysNothing() {
        TransitionManager.beginDelayedTransition(root, fade("gone"));
        child.setVisibility(View.INVISIBLE);
        ((FrameLayout) root.getParent()).removeView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.emptyList(), events);
        assertNull(TransitionManager.getPendingTransitions().get(root));
    }

    @Test
    public void currentSceneExitsAndIsCleared() {
        Scene scene = new Scene(root);
        scene.setExitAction(new Runnable() {
            @Override
            public void run() {
                events.add("exit");
            }
        });
        Scene.setCurrentScene(root, scene);
        // Even with a null transition, the call runs the current scene's exit action at once and
        // clears the scene.
        TransitionManager.beginDelayedTransition(root, null);
        assertEquals(Collections.singletonList("exit"), events);
        assertNull(Scene.getCurrentScene(root));
    }
}
