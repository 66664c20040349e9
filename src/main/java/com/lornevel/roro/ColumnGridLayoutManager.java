/*
 * Adjusts a grid's column count to the measured width of the attached RecyclerView on large
 * screens. When attached, it keeps a weak reference to the view and applies calculateSpanCount's
 * result through the superclass setter, so the spanCount field keeps the suggested count as the
 * base for every later recalculation. If the view has no width yet, a one-shot global layout
 * listener repeats the calculation once layout happens. After detaching, the reference is empty
 * and calculations return the suggested count unchanged.
 */
package com.lornevel.roro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    private static final int LIMIT_HIGH = 9;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The suggested count, kept in step by setSpanCount; the adjusted count bypasses it. It has no
     * initializer, so a value stored by an override call during superclass construction is not
     * reset.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the suggested count unless a view is attached, measured and on a large screen; with
     * width 0 it registers an updater and still returns the suggestion. suggestedSpanCount must be
     * positive because it divides the reference width. Example: width 1200, reference width 800,
     * suggestion 2 gives tile width 400; 2 columns differ by 200, 3 by 0, 4 by 100, so the loop
     * stops at 4 and returns 3.
     */
    protected final int calculateSpanCount(int suggestedSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                final Context context = rv.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    // Pick the span count whose column width comes closest to the reference tile width.
                    final int viewWidth = rv.getWidth();
                    final int tileWidth = DisplayUtils.getReferenceWidth(context) / suggestedSpanCount;
                    int actualSpanCount = suggestedSpanCount;
                    int minDiff = Integer.MAX_VALUE;
                    int lastDiff = Integer.MAX_VALUE;
                    // Column width only shrinks as the count grows, so the difference falls and
                    // then rises; the loop stops at the first rise and tries at most nine counts,
                    // from the suggestion to the suggestion plus eight.
                    for (int i = 0; i < LIMIT_HIGH; i++) {
                        final int spanCount = suggestedSpanCount + i;
                        final int columnWidth = viewWidth / spanCount;
                        final int diff = Math.abs(columnWidth - tileWidth);
                        if (diff < minDiff) {
                            minDiff = diff;
                            actualSpanCount = spanCount;
                        }
                        else if (diff > lastDiff) {
                            break;
                        }
                        lastDiff = diff;
                    }
                    return actualSpanCount;
                } else {
                    return suggestedSpanCount;
                }
            }
        }
        return suggestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calling the superclass setter leaves the suggested count in the field untouched, so
        // repeated attaches always start from the suggestion rather than from an earlier adjusted
        // value.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, any later calculation falls back to the suggested count and
        // the manager no longer points at the detached view.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Stores the new suggestion as given; the large-screen adjustment is applied only on the
        // next attach or layout callback.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Runs the span calculation once after the view is laid out, by removing itself before
     * recalculating.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public SpanCountUpdater(RecyclerView rv) {
            this.rv = rv;
        }

        @SuppressLint("NewApi")
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Before JELLY_BEAN only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still 0 at this point, calculateSpanCount registers another updater.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
