/*
 * Sets the gaps around each cell of a GridLayoutManager list and draws a divider under some row
 * types. getItemOffsets reserves the space for each cell, and onDraw paints the divider into the
 * room it reserved. Both use hasDivider, so space is kept and drawn for the same cells. Subclasses
 * change only the edge margin.
 */
package com.calvabex.myhome_section;

import static com.calvabex.adapter.MyHomeSectionAdapter.RowType.*;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Phone spacing of the My Home grid: a side margin at both edges, half of it on each side of a gap
 * between two cells, and the divider under each story, audio or media cell.
 */
public class MyHomeContentItemDecoration extends RecyclerView.ItemDecoration {
    protected final int sideMargin;
    private final Drawable divider;

    public MyHomeContentItemDecoration(int sideMargin, Drawable divider) {
        this.sideMargin = sideMargin;
        this.divider = divider;
    }

    // margin at the left and right edge of the grid
    protected int getEdgeMargin() {
        return sideMargin;
    }

    private int getDividerHeight() {
        // At least 1 pixel, because a drawable without a fixed height reports -1 and would
        // otherwise get no room.
        return divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 1);
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position and gets no divider.
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null)
            return false;
        int type = parent.getAdapter().getItemViewType(position);
        return type == FEATURE_STORY || type == SMALL_STORY || type == AUDIO_ITEM || type == MEDIA_ITEM;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Example with 6 spans and sideMargin 16: a cell at span index 3 with span size 3 gets
        // left 8 and right 16 (3 + 3 >= 6). Two neighbouring cells thus leave a gap of 8 + 8 = 16.
        outRect.left = lp.getSpanIndex() <= 0 ? getEdgeMargin() : sideMargin / 2;
        outRect.right = lp.getSpanIndex() + lp.getSpanSize() >= spanCount ? getEdgeMargin() : sideMargin / 2;
        // Reserves exactly the height onDraw will fill under this cell.
        outRect.bottom = hasDivider(view, parent) ? getDividerHeight() : 0;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null)
            return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // Adds the translation so the divider follows the cell while it is animating.
                int top = child.getBottom() + (int) child.getTranslationY();
                divider.setBounds(child.getLeft(), top, child.getRight(), top + getDividerHeight());
                divider.draw(c);
            }
        }
    }
}
