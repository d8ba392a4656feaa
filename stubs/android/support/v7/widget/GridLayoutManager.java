/*
 * Stand-in for the Android Support Library's GridLayoutManager: it holds the span count, the number
 * of columns in which the stand-in RecyclerView lays out its items, and lays them out again when
 * the count changes.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Counts below 1 are accepted here; the library throws IllegalArgumentException.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
