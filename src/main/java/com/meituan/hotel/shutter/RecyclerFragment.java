/*
 * Fragment that builds, in code, a list screen with overlapping areas: a progress spinner, an
 * empty frame holding an initial blank, an empty message and a tap-to-retry message, and a
 * RecyclerView. ensureContentView binds the fields to these views by id on first need, and
 * setState switches which area is visible for each STATE_ constant. The adapter is wrapped in a
 * HeaderFooterAdapter before reaching the list, and ListItemListener turns touches into data-index
 * calls to onItemClick and onItemSelected. A tap on the error message goes through
 * RetryClickListener to onRetry.
 */
package com.meituan.hotel.shutter;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.Space;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meituan.android.common.performance.RecyclerviewOnScrollListener;

public abstract class RecyclerFragment<T> extends RxLifecycleFragment {

    /**
     * State codes accepted by setState; any other value is ignored.
     */
    static final int STATE_DEFAULT = -1;
    static final int STATE_PROGRESS = 0;
    static final int STATE_NORMAL = 1;
    static final int STATE_EMPTY = 2;
    static final int STATE_EMPTY_ERROR = 3;
    static final int STATE_PULL_REFRESH = 4;
    static final int STATE_LOAD_MORE = 5;
    static final int STATE_FINISH_LOAD = 6;

    protected DataAdapter<T> adapter;
    protected RecyclerView recyclerView;
    /**
     * Wrapper actually set on the RecyclerView; its header count offsets positions in
     * ListItemListener.
     */
    protected HeaderFooterAdapter wrapper;

    protected View progressView;
    protected View listContainer;
    protected View emptyView;

    /**
     * Bound to the looper of the thread that constructs the fragment; used only for
     * refreshRunnable.
     */
    private final Handler handler = new Handler();
    /**
     * Current state code; starts at 0, the value of STATE_PROGRESS, and setState ignores a request
     * equal to it.
     */
    private int state;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Tells the list it has a focusable view; posted after each binding of the content
            // view, as it needs recyclerView set.
            recyclerView.focusableViewAvailable(recyclerView);
        }
    };

    /**
     * Read once while onCreateView builds the default empty message, so overriding it affects only
     * views created afterwards.
     */
    public CharSequence getEmptyText() {
        return getString(R.string.str_template_empty_info);
    }

    /**
     * should retry load here.
     */
    protected abstract void onRetry();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view below gets an id because ensureContentView later finds them with findViewById
        // rather than holding references from here.
        final FragmentActivity activity = getActivity();

        final int progressContainerId = R.id.internal_progress_container_id;
        final int listContainerId = R.id.internal_list_container_id;
        final int emptyId = android.R.id.empty;
        final int defaultEmptyId = R.id.internal_default_empty_id;
        final int initEmptyId = R.id.internal_initial_empty_id;
        final int errorEmptyId = R.id.internal_error_empty_id;
        final int listId = android.R.id.list;

        FrameLayout rootView = new FrameLayout(activity);

        // Progress container starts hidden; setState shows it only for STATE_PROGRESS.
        LinearLayout pframe = new LinearLayout(activity);
        pframe.setOrientation(LinearLayout.VERTICAL);
        pframe.setVisibility(View.GONE);
        pframe.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(activity);
        pframe.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pframe.setId(progressContainerId);
        rootView.addView(pframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout lframe = new FrameLayout(activity);
        lframe.setId(listContainerId);

        // The empty frame uses android.R.id.empty and stacks its three placeholders centered on
        // one another.
        FrameLayout emptyFrame = new FrameLayout(getActivity());
        emptyFrame.setId(emptyId);

        //default empty view
        TextView defaultEmptyView = new TextView(getActivity());
        defaultEmptyView.setText(getEmptyText());
        defaultEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
        defaultEmptyView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorDarkText2));
        defaultEmptyView.setId(defaultEmptyId);
        emptyFrame.addView(defaultEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView errorEmptyView = new TextView(getActivity());
        errorEmptyView.setClickable(true);
        errorEmptyView.setText(getString(R.string.str_template_failed_click_to_retry));
        errorEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
        errorEmptyView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorDarkText2));
        // Tapping the error message shows progress and calls onRetry.
        errorEmptyView.setOnClickListener(new RetryClickListener(this));
        errorEmptyView.setId(errorEmptyId);
        emptyFrame.addView(errorEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Space initialEmptyView = new Space(getActivity());
        initialEmptyView.setId(initEmptyId);
        emptyFrame.addView(initialEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        lframe.addView(emptyFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the empty frame, so within the list container it is drawn above it.
        RecyclerView lv = new RecyclerView(getActivity());
        lv.setId(listId);
        // Touches become clicks and long presses through ListItemListener, which removes header
        // rows from the position.
        lv.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), lv, new ListItemListener(this)));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lv.setLayoutManager(linearLayoutManager);
        lframe.addView(lv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(lframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /**
     * Receives data indices with headers already removed; returns whether the click is consumed,
     * false by default.
     */
    public boolean onItemClick(RecyclerView parent, View view, int position) {
        return false;
    }

    /**
     * Called on a long press of a data row; does nothing by default.
     */
    public void onItemSelected() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the views and, if an adapter was set earlier, attaches it; only then is the
        // initial STATE_DEFAULT shown.
        if (!ensureContentView()) {
            throw new IllegalStateException("Content view not yet created");
        }
        setState(STATE_DEFAULT);
    }

    @Override
    public void onDestroyView() {
        // Remove pending callbacks
        handler.removeCallbacks(refreshRunnable);
        // Clearing these makes ensureContentView bind the next view afresh; the adapter is kept
        // and reattached then. refreshRunnable was removed first because it dereferences
        // recyclerView.
        recyclerView = null;
        listContainer = null;
        progressView = null;
        emptyView = null;
        // Back to the starting value, so the next view gets its state applied.
        state = STATE_PROGRESS;
        super.onDestroyView();
    }

    /**
     * Throws IllegalStateException if called before the view exists or after it is destroyed.
     */
    public final RecyclerView getRecyclerView() {
        if (!ensureContentView()) {
            throw new IllegalStateException("Content view not yet created");
        }
        return recyclerView;
    }


    /**
     * Here returns the stored adapter, which is null until setAdapter runs.
     */
    public DataAdapter<T> getAdapter() {
        return adapter;
    }

    /**
     * set the adapter
     */
    public final void setAdapter(DataAdapter<T> adapter) {
        // Before the view exists this only stores the adapter; ensureContentView calls it again
        // once the list is found. Each call with a list present builds a new HeaderFooterAdapter
        // and replaces the list's adapter.
        this.adapter = adapter;
        if (recyclerView != null) {
            this.wrapper = new HeaderFooterAdapter(this.adapter);
            // Each call hands the list to a new RecyclerviewOnScrollListener.
            new RecyclerviewOnScrollListener().setOnScrollerListener(recyclerView);
            recyclerView.setAdapter(wrapper);
        }
    }

    /**
     * @return if content view setup
     * @throws RuntimeException if an outside content not exists.
     */
    private boolean ensureContentView() {
        // Already bound views return at once; because recyclerView is assigned before the
        // setAdapter and setState calls below, their own checks end here too.
        if (recyclerView != null) {
            return true;
        }

        View root = getView();
        // No view yet, as before onCreateView or after onDestroyView: report failure instead of
        // throwing.
        if (root == null) {
            return false;
        }

        // A bare RecyclerView root leaves the placeholder fields null.
        if (root instanceof RecyclerView) {
            recyclerView = (RecyclerView) root;
        } else {
            emptyView = root.findViewById(android.R.id.empty);
            progressView = root.findViewById(R.id.internal_progress_container_id);
            listContainer = root.findViewById(R.id.internal_list_container_id);

            View rawListView = root.findViewById(android.R.id.list);
            // A subclass layout must contain a RecyclerView with id android.R.id.list; a missing
            // view and a view of another type each throw RuntimeException.
            if (!(rawListView instanceof RecyclerView)) {
                if (rawListView == null) {
                    throw new RuntimeException("Your content must have a RecyclerView whose id attribute" +
                            " is 'android.R.id.list'");
                }
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                                + "that is not a IListView class");
            }
            recyclerView = (RecyclerView) rawListView;
        }
        // A stored adapter is set again so it gets wrapped and attached to the list just found.
        if (adapter != null) {
            DataAdapter<T> adapter = this.adapter;
            this.adapter = null;
            setAdapter(adapter);
        } else if (progressView != null) {
            setState(STATE_PROGRESS);
        }
        // Runs refreshRunnable on a later message-loop turn, after this binding completes.
        handler.post(refreshRunnable);
        return true;
    }


    public final View getErrorView() {
        // Null when the root had no empty frame, such as a bare RecyclerView root, or before the
        // view is bound.
        return emptyView == null ? null : emptyView.findViewById(R.id.internal_error_empty_id);
    }

    /**
     * Returns false without changes when no view is bound yet, for an unknown code, or when the
     * code matches the current state.
     */
    public boolean setState(int state) {
        if (!ensureContentView()) {
            return false;
        }
        boolean needChange = false;
        if ((state == STATE_DEFAULT
                || state == STATE_PROGRESS
                || state == STATE_NORMAL
                || state == STATE_EMPTY
                || state == STATE_EMPTY_ERROR
                || state == STATE_PULL_REFRESH
                || state == STATE_LOAD_MORE
                || state == STATE_FINISH_LOAD)
                && this.state != state) {
            this.state = state;
            // PROGRESS shows only the progress container. DEFAULT, EMPTY and EMPTY_ERROR show the
            // empty frame. NORMAL, PULL_REFRESH, LOAD_MORE and FINISH_LOAD show the list.
            // A bare RecyclerView root has none of the placeholders, so only the list is switched.
            if (this.progressView != null) {
                this.progressView.setVisibility(state == STATE_PROGRESS ? View.VISIBLE : View.GONE);
            }
            if (this.listContainer != null) {
                this.listContainer.setVisibility(state == STATE_PROGRESS ? View.GONE : View.VISIBLE);
            }
            if (this.emptyView != null) {
                this.emptyView.setVisibility(
                        (state == STATE_DEFAULT || state == STATE_EMPTY || state == STATE_EMPTY_ERROR)
                                ? View.VISIBLE : View.GONE);
            }
            // Example: STATE_EMPTY_ERROR hides the spinner, shows the list container and empty
            // frame, hides the RecyclerView, and below shows only the retry message; the same call
            // again returns false.
            this.recyclerView.setVisibility(
                    (state == STATE_NORMAL
                            || state == STATE_LOAD_MORE
                            || state == STATE_PULL_REFRESH
                            || state == STATE_FINISH_LOAD)
                            ? View.VISIBLE : View.GONE);
            // Inside the empty frame, STATE_DEFAULT shows the blank Space, STATE_EMPTY the default
            // message and STATE_EMPTY_ERROR the retry message; other states hide all three.
            View defaultEmptyView = emptyView == null
                    ? null : emptyView.findViewById(R.id.internal_default_empty_id);
            if (defaultEmptyView != null) {
                defaultEmptyView.setVisibility(state == STATE_EMPTY ? View.VISIBLE : View.GONE);
            }
            View errorEmptyView = getErrorView();
            if (errorEmptyView != null) {
                errorEmptyView.setVisibility(state == STATE_EMPTY_ERROR ? View.VISIBLE : View.GONE);
            }
            View initEmptyView = emptyView == null
                    ? null : emptyView.findViewById(R.id.internal_initial_empty_id);
            if (initEmptyView != null) {
                initEmptyView.setVisibility(state == STATE_DEFAULT ? View.VISIBLE : View.GONE);
            }
            needChange = true;
        }
        return needChange;
    }
}
