package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a list: a horizontal move of at least 50 dp is a swipe of the row that the list holds in
 * its tag (the row touched last). Touches are never consumed, so scrolls and taps go on.
 */
public class SwipeDetector implements View.OnTouchListener {

    public interface SwipeDetectorListener {
        void onSwipeLeft(View row);

        void onSwipeRight(View row);
    }

    private final SwipeDetectorListener mListener;
    private final float mMinDistance;
    private float mDownX, mDownY;
    private boolean mSwipeDetected;

    public SwipeDetector(SwipeDetectorListener listener, Context context) {
        mListener = listener;
        mMinDistance = 50 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Stays true for the click that ends a swipe, until the next touch starts.
     */
    public boolean isSwipeDetected() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View list, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mSwipeDetected = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) >= mMinDistance && Math.abs(dx) > Math.abs(event.getY() - mDownY)
                    && list.getTag() instanceof View) {
                mSwipeDetected = true;
                if (dx < 0) {
                    mListener.onSwipeLeft((View) list.getTag());
                } else {
                    mListener.onSwipeRight((View) list.getTag());
                }
            }
        }
        return false;
    }
}
