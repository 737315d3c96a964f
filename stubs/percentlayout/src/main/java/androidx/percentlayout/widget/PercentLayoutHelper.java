/*
 * Stand-in for androidx.percentlayout, which no registry on this machine serves.
 * It holds only the members this app calls (TabZone), written for it.
 */
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    /**
     * Sizes and margins of a child as fractions of the parent (0.25 is a quarter).
     * A value below 0 leaves the child's own value alone.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float topMarginPercent = -1f;
        public float leftMarginPercent = -1f;

        // The child's own values, kept while the percent ones are in place.
        private int savedWidth;
        private int savedHeight;
        private int savedTop;
        private int savedLeft;
        private boolean applied;

        void apply(ViewGroup.MarginLayoutParams lp, int parentWidth, int parentHeight) {
            if (!applied) {
                savedWidth = lp.width;
                savedHeight = lp.height;
                savedTop = lp.topMargin;
                savedLeft = lp.leftMargin;
                applied = true;
            }
            if (widthPercent >= 0) {
                lp.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0) {
                lp.height = Math.round(parentHeight * heightPercent);
            }
            if (topMarginPercent >= 0) {
                lp.topMargin = Math.round(parentHeight * topMarginPercent);
            }
            if (leftMarginPercent >= 0) {
                lp.leftMargin = Math.round(parentWidth * leftMarginPercent);
            }
        }

        void restore(ViewGroup.MarginLayoutParams lp) {
            if (applied) {
                lp.width = savedWidth;
                lp.height = savedHeight;
                lp.topMargin = savedTop;
                lp.leftMargin = savedLeft;
                applied = false;
            }
        }
    }

    /** Lets a layout's own LayoutParams hand out their percent info. */
    interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    private final ViewGroup host;

    PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /** Puts the percent values in place, measured against the parent's own size. */
    void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams p = host.getChildAt(i).getLayoutParams();
            if (p instanceof PercentLayoutParams && p instanceof ViewGroup.MarginLayoutParams) {
                ((PercentLayoutParams) p).getPercentLayoutInfo().apply((ViewGroup.MarginLayoutParams) p, width, height);
            }
        }
    }

    /** Gives the children back their own values once they are laid out. */
    void restoreChildren() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams p = host.getChildAt(i).getLayoutParams();
            if (p instanceof PercentLayoutParams && p instanceof ViewGroup.MarginLayoutParams) {
                ((PercentLayoutParams) p).getPercentLayoutInfo().restore((ViewGroup.MarginLayoutParams) p);
            }
        }
    }
}
