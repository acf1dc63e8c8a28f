/*
 * Keeps the content at the top of the viewport in place when a layout pass moves the views above
 * it, by recording the anchor's offset from the scroll position before layout and scrolling back
 * to it afterwards.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Keeps the visible content anchored across relayouts, except while the keyboard resizes the view. */
final class RemoteWorkScroll extends ScrollView {
    private final LinearLayout content;
    private LinearLayout reports;
    private int layoutHeight;

    RemoteWorkScroll(Context context, LinearLayout content) { super(context); this.content = content; }
    void reportRows(LinearLayout rows) { reports = rows; }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int scrollY = getScrollY(), height = bottom - top;
        // A height change while an EditText has focus is taken as the keyboard resizing the view,
        // and no anchoring is done.
        boolean keyboard = layoutHeight != height && findFocus() instanceof EditText;
        layoutHeight = height;
        View anchor = scrollY > 0 && !keyboard ? visibleAnchor(scrollY) : null;
        // Example: scrollY 500 with the anchor at 420 gives a drift of 80; if layout moves the
        // anchor to 600, the view scrolls to 680.
        int drift = anchor == null ? 0 : scrollY - contentTop(anchor);
        super.onLayout(changed, left, top, right, bottom);
        if (anchor == null || anchor.getParent() == null) return;
        int correctedY = contentTop(anchor) + drift;
        if (getScrollY() != correctedY) scrollTo(getScrollX(), correctedY);
    }

    private View visibleAnchor(int y) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || child.getHeight() == 0 || child.getBottom() <= y) continue;
            if (child == reports) {
                // Converts the offset into the rows' coordinates and picks the highest row
                // reaching below it; with no such row the container is the anchor.
                View anchor = null; int local = y - reports.getTop();
                for (int row = 0; row < reports.getChildCount(); row++) {
                    View candidate = reports.getChildAt(row);
                    if (candidate.getHeight() > 0 && candidate.getBottom() > local
                            && (anchor == null || candidate.getTop() < anchor.getTop())) anchor = candidate;
                }
                if (anchor != null) return anchor;
            }
            return child;
        }
        return null;
    }
    /**
     * Rows sit inside reports, so their top is offset by the container's top.
     */
    private int contentTop(View view) { return view.getTop() + (view.getParent() == reports ? reports.getTop() : 0); }
}
