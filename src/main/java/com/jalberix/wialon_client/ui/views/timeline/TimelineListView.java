package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * The list of day timelines. Pinching it stretches the rows while the fingers move; when they
 * lift, the new scale factor sets the time of a row (ScaleHelper) and a changed step is reported.
 */
public class TimelineListView extends ListView {
    private static final double MIN_SCALE_FACTOR = 0.125;
    private static final double MAX_SCALE_FACTOR = 6.0;

    public interface OnScaleChangeListener {
        void onScaleLevelChanged(double scaleLevel, long timeStep);
    }

    private final ScaleHelper mScaleHelper = new ScaleHelper();
    private final ScaleGestureDetector mScaleDetector;
    private OnScaleChangeListener mScaleChangeListener;
    private boolean mScalable = true;
    private boolean mScaling;
    private long mTimeStep;
    private double mScaleFactor;

    public TimelineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimeStep = mScaleHelper.convert(TimelineView.getScaleFactor());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        mScaleChangeListener = listener;
    }

    /** While false (a day is loading) pinches are not scaled. */
    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    /** True from the start of a pinch until its last finger lifts. */
    public boolean isScaling() {
        return mScaling;
    }

    /** The time of one row in ms. */
    public long getTimeStep() {
        return mTimeStep;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean wasScaling = mScaling;
        if (mScalable) {
            mScaleDetector.onTouchEvent(ev);
        }
        if (!mScaling) {
            return super.dispatchTouchEvent(ev);
        }
        if (!wasScaling) {
            // The list stops the scroll or tap that the first finger began.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScaling = false;
        }
        return true;
    }

    private void relayoutRows() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).requestLayout();
        }
        requestLayout();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            mScaleFactor = TimelineView.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = Math.max(MIN_SCALE_FACTOR,
                    Math.min(MAX_SCALE_FACTOR, mScaleFactor * detector.getScaleFactor()));
            TimelineView.setMultFactor(mScaleFactor / TimelineView.getScaleFactor());
            relayoutRows();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TimelineView.setMultFactor(1.0);
            TimelineView.setScaleFactor(mScaleFactor);
            long timeStep = mScaleHelper.convert(mScaleFactor);
            if (timeStep != mTimeStep) {
                mTimeStep = timeStep;
                if (mScaleChangeListener != null) {
                    mScaleChangeListener.onScaleLevelChanged(mScaleFactor, timeStep);
                }
            }
            relayoutRows();
        }
    }
}
