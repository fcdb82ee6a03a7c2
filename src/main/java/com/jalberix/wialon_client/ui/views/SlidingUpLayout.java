package com.jalberix.wialon_client.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

/**
 * Holds the sliding-up panel (child R.id.sliding_up_panel) at its bottom edge. The panel is laid
 * out over the part of it that shows, so its bounds are what it covers: Closed shows the strip that
 * its negative bottom margin leaves (its header), FullyOpened all of it, Opened half the layout.
 * A vertical drag that starts on the header moves it and settles on the nearest state; a tap on the
 * header opens it fully, or back to Opened; a horizontal swipe on the header opens or closes the
 * header's action buttons (R.id.sliding_up_panel_header, a SwipingLeftLayout, whose row is
 * R.id.panel_content).
 */
public class SlidingUpLayout extends FrameLayout {

    public enum State {
        Closed, Opened, FullyOpened
    }

    private static final int ANIMATION_MS = 250;

    private State mState = State.Opened;
    /** The height that shows while dragging or animating; -1 when the state's own height shows. */
    private int mShownHeight = -1;
    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mDownHeight;
    private boolean mDownOnHeader, mDragging;

    public SlidingUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public State getState() {
        return mState;
    }

    /** Sets the state at once, without animation. */
    public void setInitialState(State state) {
        cancelAnimation();
        mState = state;
        mShownHeight = -1;
        requestLayout();
    }

    /** Moves the panel to the state, animated. */
    public void setState(State state) {
        int from = getShownHeight();
        cancelAnimation();
        mState = state;
        View panel = getPanel();
        if (panel == null || panel.getMeasuredHeight() == 0) {
            setInitialState(state);
            return;
        }
        mAnimator = ValueAnimator.ofInt(from, getStateHeight(state));
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShownHeight = animation.getAnimatedFraction() < 1 ? (Integer) animation.getAnimatedValue() : -1;
                requestLayout();
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private View getPanel() {
        return findViewById(R.id.sliding_up_panel);
    }

    /** The height of the strip that shows when Closed: the panel's height less its hidden margin. */
    private int getClosedHeight() {
        View panel = getPanel();
        int margin = ((LayoutParams) panel.getLayoutParams()).bottomMargin;
        return Math.max(0, panel.getMeasuredHeight() + Math.min(0, margin));
    }

    private int getStateHeight(State state) {
        int full = getPanel().getMeasuredHeight();
        int closed = getClosedHeight();
        if (state == State.Closed) {
            return closed;
        } else if (state == State.Opened) {
            return Math.min(full, Math.max(closed, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2));
        }
        return full;
    }

    private int getShownHeight() {
        View panel = getPanel();
        if (panel == null || panel.getMeasuredHeight() == 0) {
            return 0;
        }
        return mShownHeight >= 0 ? mShownHeight : getStateHeight(mState);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header's row (R.id.panel_content) is at least as wide as the layout, so that the
        // header's action buttons lie beyond its right edge until it is swiped.
        View row = findViewById(R.id.panel_content);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (row != null && row.getMinimumWidth() != width) {
            row.setMinimumWidth(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            int panelBottom = bottom - top - getPaddingBottom();
            panel.layout(panel.getLeft(), panelBottom - getShownHeight(), panel.getRight(), panelBottom);
        }
    }

    private boolean isOnHeader(MotionEvent ev) {
        View panel = getPanel();
        return panel != null && ev.getY() >= panel.getTop() && ev.getY() <= panel.getTop() + getClosedHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownHeight = getShownHeight();
                mDownOnHeader = isOnHeader(ev);
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownOnHeader && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDrag();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                return mDownOnHeader && swipeHeader(ev);
        }
        return false;
    }

    private void startDrag() {
        cancelAnimation();
        mDragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /** A horizontal swipe on the header opens (to the left) or closes its action buttons. */
    private boolean swipeHeader(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        View header = findViewById(R.id.sliding_up_panel_header);
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                && header instanceof SwipingLeftLayout) {
            ((SwipingLeftLayout) header).toggle(dx < 0, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches on the panel stay with it; those above it reach the views below (the map).
                onInterceptTouchEvent(ev);
                return panel != null && ev.getY() >= panel.getTop();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mDownOnHeader && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    mShownHeight = Math.max(getClosedHeight(), Math.min(panel.getMeasuredHeight(),
                            mDownHeight + (int) (mDownY - ev.getY())));
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    setState(nearestState(getShownHeight()));
                } else if (mDownOnHeader && !swipeHeader(ev)) {
                    setState(mState == State.FullyOpened ? State.Opened : State.FullyOpened);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setState(nearestState(getShownHeight()));
                }
                mDragging = false;
                return true;
        }
        return true;
    }

    private State nearestState(int height) {
        State nearest = State.Closed;
        for (State state : State.values()) {
            if (Math.abs(getStateHeight(state) - height) < Math.abs(getStateHeight(nearest) - height)) {
                nearest = state;
            }
        }
        return nearest;
    }
}
