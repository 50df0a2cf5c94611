/*
 * A ScrollView whose scrolling can be switched off: while the flag is false, it neither intercepts
 * nor handles touches, so children get them first and anything left unconsumed goes back up to the
 * parent. Scrolling is on by default.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EnablableScrollView extends ScrollView {
    private boolean mEnableScrolling = true;

    public EnablableScrollView(Context context) {
        super(context);
    }

    public EnablableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnablableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEnableScrolling() {
        return mEnableScrolling;
    }

    public void setEnableScrolling(boolean mEnableScrolling) {
        this.mEnableScrolling = mEnableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnableScrolling())
            return super.onInterceptTouchEvent(ev);
        // Returning false leaves the whole gesture to the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEnableScrolling())
            return super.onTouchEvent(ev);
        // Not consuming the event lets it pass back up to the parent's touch handling.
        return false;
    }
}
