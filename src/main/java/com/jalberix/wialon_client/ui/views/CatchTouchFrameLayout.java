package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells its listener of every touch on it, and still hands the touch on to its
 * children (the map) as usual.
 */
public class CatchTouchFrameLayout extends FrameLayout {

    public interface CatchTouchFrameLayoutListener {
        void onTouch(MotionEvent ev);
    }

    private CatchTouchFrameLayoutListener mListener;

    public CatchTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerMapFrameLayoutListener(CatchTouchFrameLayoutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            mListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
