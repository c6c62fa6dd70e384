/*
 * Grid layout manager that can set its span count from the RecyclerView's width: when the theme
 * enables auto columns it picks the count from 1 to 9 whose column width is closest to the theme's
 * max item width, otherwise it keeps the current count. The count is computed on attach; if the
 * view has no width yet, a one-shot global layout listener recomputes it after layout. The
 * setSpanCount override keeps columns equal to the span count, which serves as the fallback.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so a detached view is not kept alive; reset to an empty reference on detach, after
     * which computeSpanCount just returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int columns) {
        RecyclerView recycler = recyclerRef.get();

        if(recycler == null)
            return columns;

        // Width is 0 before the first layout pass, so the search waits for the listener to call
        // back.
        if(recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recycler));
            return columns;
        }

        Context context = recycler.getContext();

        if(ThemeUtils.isAutoColumns(context)) {
            int minDiff = Integer.MAX_VALUE;
            int recyclerWidth = recycler.getWidth();
            int maxItemWidth = ThemeUtils.getMaxItemWidth(context);
            final int maxItemColumns = 9;
            // Target item width. The search starts from one column, so the result depends on the
            // width alone and not on the count set last.
            int idealItemWidth = maxItemWidth;
            // Only returned if the loop never runs; the first pass always improves on
            // Integer.MAX_VALUE.
            int bestItemCount = columns;

            int prevMinDiff = Integer.MAX_VALUE;

            // try increasing column counts until the column width stops approaching the ideal width
            for(int i = 0; i < maxItemColumns; i++) {
                int numItems = (1 + i);
                int actualItemWidth = recyclerWidth / numItems;

                int diff = Math.abs(actualItemWidth - idealItemWidth);

                // Example: width 1080 and max item width 300 give diffs 780, 240, 60 and 30 for 1
                // to 4 columns; 5 columns give 84, which exceeds the previous diff of 30, so the
                // loop stops and returns 4.
                if(diff < minDiff) {
                    minDiff = diff;
                    bestItemCount = numItems;
                } else {
                    // prevMinDiff holds the previous diff, not the minimum, so the loop stops at
                    // the first rise.
                    if(diff > prevMinDiff) {
                        break;
                    }
                }

                prevMinDiff = diff;
            }

            return bestItemCount;
        }

        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);

        int spanCount = computeSpanCount(columns);
        // The override also copies the count into columns.
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        columns = spanCount;
    }

    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recycler) {
            recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            final View recycler = recyclerView;
            // The listener removes itself first so it runs once; the older method name is needed
            // before Jelly Bean.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The view's current layout manager must be a GridLayoutManager or this cast throws.
            GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();
            int spanCount = computeSpanCount(columns);
            manager.setSpanCount(spanCount);
        }
    }
}
