/*
 * A RelativeLayout that acts as one click target: while it is clickable and has a click listener,
 * it intercepts every touch, so its children receive none. Without a listener, or when not
 * clickable, children handle touches as usual.
 */
package ch.t_l.tlLive.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class FavoritesTimetableLayout extends RelativeLayout
{
    private View.OnClickListener mOnClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        super.setOnClickListener(l);

        // Stored because View gives no way to read its click listener back; passing null clears it
        // and returns touches to the children.
        this.mOnClickListener = l;
    }

    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {

        // Returning true already on ACTION_DOWN takes the whole gesture, so children never see any
        // part of it.
        return isClickable() && this.mOnClickListener != null;
    }

    public FavoritesTimetableLayout(Context context) {
        super(context);
    }

    public FavoritesTimetableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoritesTimetableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public FavoritesTimetableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
