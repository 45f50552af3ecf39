/*
 * Runs a transition on a view group's next layout change: beginDelayedTransition captures start
 * values and registers a listener on the root, and the listener's pre-draw callback captures end
 * values and plays the animation. A static list marks roots that are between capture and their
 * next frame, so a second call on the same root in that window is ignored. A per-thread map, held
 * through a weak reference, keeps each root's playing transitions. They are paused while a new
 * start state is captured and resumed once the new transition has its end values.
 */
package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class TransitionManager {
    /**
     * Used when the caller passes null; beginDelayedTransition clones it on every call.
     */
    private static Transition defaultTransition = new AutoTransition();
    /**
     * Per-thread cache of each root's playing transitions; the map is only weakly held, so it can
     * be collected and then rebuilt empty by getPendingTransitions.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> pendingTransitionsCache = new ThreadLocal<>();
    /**
     * Roots whose start values are captured but whose next pre-draw has not run yet; entries leave
     * on pre-draw or on detach.
     */
    private static ArrayList<ViewGroup> runningRoots = new ArrayList<>();
    private ArrayMap<Scene, Transition> sceneTransitions = new ArrayMap<>();
    private ArrayMap<Scene, ArrayMap<Scene, Transition>> transitionsByScene = new ArrayMap<>();

    /**
     * Listens on one root for whichever comes first: the next pre-draw, which finishes and plays
     * the transition, or detachment from the window, which abandons it. Both paths unregister the
     * listener first, so it acts only once.
     */
    private static final class DelayedTransitionListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        Transition transition;
        ViewGroup sceneRoot;

        DelayedTransitionListener(Transition transition, ViewGroup viewGroup) {
            this.transition = transition;
            this.sceneRoot = viewGroup;
        }

        @Override
        public final void onViewAttachedToWindow(View view) {
        }

        @Override
        public final void onViewDetachedFromWindow(View view) {
            // On detach the transition never plays: paused transitions on the root are resumed and
            // the clone's captured values are cleared.
            unregisterListeners();
            TransitionManager.runningRoots.remove(this.sceneRoot);
            ArrayList<Transition> transitions = TransitionManager.getPendingTransitions().get(this.sceneRoot);
            if (transitions != null && transitions.size() > 0) {
                Iterator<Transition> it = transitions.iterator();
                while (it.hasNext()) {
                    it.next().resume(this.sceneRoot);
                }
            }
            this.transition.clearValues(true);
        }

        @Override
        public final boolean onPreDraw() {
            unregisterListeners();
            // remove returns false if the root already left the running list, for example through
            // a detach, so each begin call plays its transition at most once.
            if (TransitionManager.runningRoots.remove(this.sceneRoot)) {
                final ArrayMap<ViewGroup, ArrayList<Transition>> pendingTransitions = TransitionManager.getPendingTransitions();
                ArrayList<Transition> transitions = pendingTransitions.get(this.sceneRoot);
                // Snapshot of the transitions that were already pending, resumed after this one is captured
                ArrayList<Transition> previousTransitions;
                if (transitions == null) {
                    transitions = new ArrayList<>();
                    pendingTransitions.put(this.sceneRoot, transitions);
                    previousTransitions = null;
                } else if (transitions.size() > 0) {
                    // Copied before this transition is added, so only the earlier transitions are
                    // resumed below.
                    previousTransitions = new ArrayList<>(transitions);
                } else {
                    previousTransitions = null;
                }
                transitions.add(this.transition);
                this.transition.addListener(new TransitionListenerAdapter() {
                    @Override
                    public final void onTransitionEnd(Transition transition) {
                        // Drops the finished transition from the root's list, so later begin calls
                        // no longer pause it.
                        pendingTransitions.get(DelayedTransitionListener.this.sceneRoot).remove(transition);
                    }
                });
                // End values are captured here, after layout and before drawing, to pair with the
                // start values taken in beginDelayedTransition.
                this.transition.captureValues(this.sceneRoot, false);
                if (previousTransitions != null) {
                    Iterator<Transition> it = previousTransitions.iterator();
                    while (it.hasNext()) {
                        it.next().resume(this.sceneRoot);
                    }
                }
                this.transition.playTransition(this.sceneRoot);
            }
            // Returning true lets the current frame draw.
            return true;
        }

        private void unregisterListeners() {
            this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            this.sceneRoot.removeOnAttachStateChangeListener(this);
        }
    }

    /**
     * Returns this thread's map, creating a new empty one when none exists yet or the previous one
     * has been garbage collected.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getPendingTransitions() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> weakReference = pendingTransitionsCache.get();
        if (weakReference == null || weakReference.get() == null) {
            weakReference = new WeakReference<>(new ArrayMap<>());
            pendingTransitionsCache.set(weakReference);
        }
        return weakReference.get();
    }

    /**
     * Skipped while the root is waiting for its pre-draw or has not been laid out, so the first
     * call wins until that frame.
     */
    public static void beginDelayedTransition(ViewGroup viewGroup, Transition transition) {
        if (!runningRoots.contains(viewGroup) && ViewCompat.isLaidOut(viewGroup)) {
            runningRoots.add(viewGroup);
            // The clone, not the argument, receives the captured values and plays.
            Transition transitionClone = (transition == null ? defaultTransition : transition).clone();
            ArrayList<Transition> transitions = getPendingTransitions().get(viewGroup);
            if (transitions != null && transitions.size() > 0) {
                Iterator<Transition> it = transitions.iterator();
                while (it.hasNext()) {
                    // Paused before start values are captured; onPreDraw or the detach path
                    // resumes them.
                    it.next().pause(viewGroup);
                }
            }
            if (transitionClone != null) {
                // true here and false in onPreDraw separate the start capture from the end
                // capture.
                transitionClone.captureValues(viewGroup, true);
            }
            Scene scene = Scene.getCurrentScene(viewGroup);
            // exit() runs the scene's exit action only while it is still its root's current scene.
            if (scene != null) {
                scene.exit();
            }
            // Clears the current-scene tag, so the exited scene is no longer recorded for this
            // root.
            viewGroup.setTag(R.id.transition_current_scene, null);
            if (!(transitionClone == null || viewGroup == null)) {
                DelayedTransitionListener delayedTransitionListener = new DelayedTransitionListener(transitionClone, viewGroup);
                // The detach listener lets the transition be abandoned if the root leaves the
                // window before drawing.
                viewGroup.addOnAttachStateChangeListener(delayedTransitionListener);
                viewGroup.getViewTreeObserver().addOnPreDrawListener(delayedTransitionListener);
            }
        }
    }
}
