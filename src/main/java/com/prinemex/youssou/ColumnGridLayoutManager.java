package com.prinemex.youssou;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    private final int minSpanCount;

    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
        minSpanCount = columnCount;
    }

    /**
     * Determine the number of columns to span based on a target column width.
     *
     * @param minSpanCount The minimum number of columns.
     * @return the number of columns to span.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if ( recyclerView == null ) {
            return minSpanCount;

        } else if (recyclerView.getWidth() == 0) {
            // Recompute once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return minSpanCount;

        } else {
            final Context context = recyclerView.getContext();
            if ( ScreenUtils.isAdaptiveGrid(context) ) {
                final int recyclerWidth = recyclerView.getWidth();
                // The target column width is the screen width split into minSpanCount columns. On
                // a 1080 px screen with minSpanCount 2 the target is 540; a 1600 px wide view then
                // gets 3 columns of 533.
                final int bandWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
                int bestSpanCount = minSpanCount;
                int minDiff = Integer.MAX_VALUE;
                int trialDiff = Integer.MAX_VALUE;
                // Add up to a maximum of 8 columns to minSpanCount.
                for ( int spanIndex = 0; spanIndex < 9; ++spanIndex ) {
                    final int testSpanCount = minSpanCount + spanIndex;
                    final int columnWidth = recyclerWidth / testSpanCount;
                    final int diff = Math.abs(columnWidth - bandWidth);
                    // Check if the new column width is closer to the target bandWidth.
                    if (diff < minDiff) {
                        bestSpanCount = testSpanCount;
                        minDiff = diff;
                    }
                    else if (diff > trialDiff) {
                        // Once the difference widens, we've hit a minimum and can return the best span count.
                        return bestSpanCount;
                    }
                    trialDiff = diff;
                }
                return bestSpanCount;
            } else {
                return minSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The recomputation starts from the column count given to the constructor, not from the
        // count computed last time, so columns do not grow with each re-attach.
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The weak reference is cleared on detach, so a later calculation falls back to
        // minSpanCount and keeps no hold on the detached view.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The width of the RecyclerView has been determined. We can determine the
            // exact number of columns to span.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast assumes the RecyclerView still uses a GridLayoutManager when layout
            // finishes.
            GridLayoutManager gridLayout = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayout.setSpanCount(calculateSpanCount(minSpanCount));
        }
    }
}
