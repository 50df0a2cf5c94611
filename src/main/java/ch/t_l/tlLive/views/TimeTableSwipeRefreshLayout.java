/*
 * Ties the pull-to-refresh check to the view most recently passed to setScrollView; callers can
 * change that view whenever they change which list is visible.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout that decides whether the child can scroll up by
 * checking a configurable scroll view.
 */
public class TimeTableSwipeRefreshLayout extends SwipeRefreshLayout {

    public View scrollView = null;

    public TimeTableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TimeTableSwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollView != null) {
            // -1 asks about the upward direction, so refresh starts only once that view is at its
            // top. With no view set, a pull can always start a refresh.
            return scrollView.canScrollVertically(-1);
        }

        return false;
    }
}
