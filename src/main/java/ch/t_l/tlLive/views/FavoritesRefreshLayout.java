/*
 * A swipe-to-refresh layout that steps aside for horizontal gestures. Once the finger has moved
 * sideways past the touch slop, it stops intercepting for the rest of that gesture, so children
 * such as horizontal scrollers get the move. Vertical drags still reach the refresh handling. The
 * choice resets on the next ACTION_DOWN.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class FavoritesRefreshLayout extends TimeTableSwipeRefreshLayout
{
    private int mTouchSlop;
    private float mPrevX;
    private boolean mDeclined;

    public FavoritesRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public FavoritesRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(event).getX();
                mDeclined = false; // New action
                break;

            case MotionEvent.ACTION_MOVE:
                float eventX = event.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // For example, with a slop of 16 px, going from x 100 to x 120 gives a difference
                // of 20 and declines the gesture. A later move back to x 105 stays declined
                // because of mDeclined.
                if (mDeclined || xDiff > mTouchSlop)
                {
                    mDeclined = true; // Memorize
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
