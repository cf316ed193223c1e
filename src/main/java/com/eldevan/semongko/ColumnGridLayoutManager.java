package com.eldevan.semongko;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} that lays out items in a
 * number of columns adapted to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The recyclerview using this layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Number of spans (columns).
     */
    protected int spanCount;

    /**
     * Creates a new instance.
     * @param context Current context.
     * @param spanCount The initial number of spans.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // The super constructor sets the spanCount field through the overridden setSpanCount, so
        // onAttachedToWindow passes the given count to calculateSpanCount.
        super(context, spanCount);
    }

    /**
     * Calculates the number of columns. On tablets, the column count whose item width is
     * closest to the screen width divided by the given number of columns is chosen, trying
     * up to nine counts starting at the given one. Otherwise the given number is returned.
     * @param spans The initial number of columns.
     * @return The number of columns to use.
     */
    protected final int calculateSpanCount(int spans) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spans;
        }
        int width = recyclerView.getWidth();
        final int minItemCount = spans;
        // Returning the given spans here keeps the current layout. The listener sets the count
        // again after the first layout that has a real width.
        if (width == 0) {
            // width may not be initialised yet if called immediately at startup.
            // Use GlobalLayoutSpanUpdater to trigger a new layout with an updated span count when
            // the width gets initialised later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return spans;
        }

        Context context = recyclerView.getContext();
        if (DisplayHelper.isTablet(context)) {
            int realWidth = recyclerView.getWidth();
            // Example: a screen 1200 wide with spans 3 gives an ideal width of 400. A view 1000
            // wide gives differences of 67 for 3 columns and 150 for 4, so the loop stops and
            // returns 3.
            int idealMinItemWidth = DisplayHelper.getScreenWidth(context) / minItemCount;
            int bestItemCount = spans;
            int prevWidthDiff = Integer.MAX_VALUE;
            for (int column = 0; column < 9; column++) {
                    int itemCount = spans + column;
                    // A spans value of 0 divides by zero here on the first pass.
                    final int currentWidthDiff = Math.abs(realWidth / itemCount - idealMinItemWidth);
                    if (currentWidthDiff < prevWidthDiff) {
                        prevWidthDiff = currentWidthDiff;
                        bestItemCount = itemCount;
                    } else if (currentWidthDiff > prevWidthDiff) {
                        // The differences fall and then rise, so the first increase ends the
                        // search. Equal differences keep the smaller count.
                        break;
                    }
            }
            return bestItemCount;
        } else {
            recyclerView.getWidth();
            return spans;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, android.support.v7.widget.RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared so the detached RecyclerView is not held. Later calls to
        // calculateSpanCount then return the count they are given.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater
        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * @param recyclerView
         *            RecyclerView for which to set a new span count.
         */
        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before changing the span count. A new layout would
                // call it again, and this stops that from repeating.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The cast assumes the RecyclerView still uses a GridLayoutManager.
            manager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
