package com.calvabex.myhome_section;

import android.graphics.drawable.Drawable;

/**
 * Tablet spacing of the My Home grid. The list already has the side margin as padding, so only the
 * gaps between cells get it.
 */
public class MyHomeContentItemDecorationTablet extends MyHomeContentItemDecoration {

    public MyHomeContentItemDecorationTablet(int sideMargin, Drawable divider) {
        super(sideMargin, divider);
    }

    @Override
    protected int getEdgeMargin() {
        return 0;
    }
}
