package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A list row whose content slides left to show the action buttons to its right. It does not scroll
 * by touch itself (the list's SwipeDetector calls toggle), so taps on the row reach the list.
 */
public class SwipingLeftLayout extends HorizontalScrollView {

    public SwipingLeftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void toggle(boolean open, boolean animate) {
        int x = open && getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - getWidth()) : 0;
        if (animate) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
