package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawables built in code.
 */
public class DrawableUtils {

    /**
     * A filled rectangle whose corners can be rounded one by one.
     */
    public static class RectDrawable extends GradientDrawable {

        public RectDrawable(int color) {
            setShape(GradientDrawable.RECTANGLE);
            setColor(color);
        }

        // radii in pixels, clockwise from the top left corner
        public RectDrawable setCorners(int topLeft, int topRight, int bottomRight, int bottomLeft) {
            setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                    bottomRight, bottomRight, bottomLeft, bottomLeft});
            return this;
        }
    }

    /**
     * A state list of plain colours, e.g. a list selector.
     */
    public static class DrawableStateList extends StateListDrawable {

        // the colour shows while the state attribute (e.g. android.R.attr.state_pressed) is set,
        // or, with inState false, while it is not
        public void addState(int stateAttr, int color, boolean inState) {
            addState(new int[]{inState ? stateAttr : -stateAttr}, new ColorDrawable(color));
        }
    }
}
