// Stand-in for the it.sephiroth HListView library (not served by any registry): a horizontal adapter
// list that scrolls by drag, fling and smooth scroll, with single choice, a selector and a scroll
// listener; HListView lays the children out.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    ListAdapter mAdapter;
    int mItemCount;
    // adapter position of the first child, and its left edge relative to the left padding
    int mFirstPosition;
    int mFirstLeft;
    private boolean mDataChanged;
    private boolean mLayoutRequested;
    private final SparseArray<List<View>> mScrap = new SparseArray<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemCount = mAdapter.getCount();
            mDataChanged = true;
            mScrap.clear();
            requestLayout();
        }
    };
    private int mChoiceMode = AbsListView.CHOICE_MODE_NONE;
    private int mCheckedPosition = INVALID_POSITION;
    private Drawable mSelector;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final OverScroller mScroller;
    private int mScrollerLastX;
    private int mSmoothPosition = INVALID_POSITION;
    private int mSmoothOffset;
    private final ViewConfiguration mConfiguration;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private int mMotionPosition = INVALID_POSITION;
    private View mPressedView;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int dx = mScroller.getCurrX() - mScrollerLastX;
                mScrollerLastX = mScroller.getCurrX();
                if (dx == 0 || scrollByPixels(dx)) {
                    postOnAnimation(this);
                    return;
                }
                mScroller.forceFinished(true);
            }
            if (mSmoothPosition != INVALID_POSITION) {
                // the smooth scroll aimed by average widths: it ends exactly where it was asked to
                setSelectionFromLeft(mSmoothPosition, mSmoothOffset);
                mSmoothPosition = INVALID_POSITION;
            }
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mConfiguration = ViewConfiguration.get(context);
    }

    abstract void layoutChildren();

    public abstract void setSelectionFromLeft(int position, int x);

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mItemCount = adapter == null ? 0 : adapter.getCount();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mDataChanged = true;
        mScrap.clear();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mCheckedPosition = INVALID_POSITION;
        requestLayout();
    }

    public int getCount() {
        return mItemCount;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** CHOICE_MODE_NONE, or any other mode for one checked item. */
    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode != AbsListView.CHOICE_MODE_NONE && (value || mCheckedPosition == position)) {
            mCheckedPosition = value ? position : INVALID_POSITION;
            for (int i = 0; i < getChildCount(); i++) {
                setCheckedState(getChildAt(i), mFirstPosition + i);
            }
            invalidate();
        }
    }

    public int getCheckedItemPosition() {
        // In a multiple-choice mode this stub still returns the one checked position, while the
        // library, like Android's AbsListView, gives INVALID_POSITION in any mode but
        // CHOICE_MODE_SINGLE.
        return mChoiceMode == AbsListView.CHOICE_MODE_NONE ? INVALID_POSITION : mCheckedPosition;
    }

    void setCheckedState(View child, int position) {
        boolean checked = mChoiceMode != AbsListView.CHOICE_MODE_NONE && position == mCheckedPosition;
        child.setActivated(checked);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        }
    }

    /** Drawn behind each pressed or checked (activated) child, in that child's state. */
    public void setSelector(int resId) {
        mSelector = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setFriction(float friction) {
        mScroller.setFriction(friction);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        setItemChecked(position, true);
        return super.performItemClick(view, position, id);
    }

    /** A view for the position, made from a recycled one of its type where there is one. */
    View obtainView(int position) {
        List<View> scrap = mScrap.get(mAdapter.getItemViewType(position));
        View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View child = mAdapter.getView(position, convert, this);
        if (convert != null && convert != child) {
            scrap.add(convert);
        }
        return child;
    }

    void recycle(View child, int position) {
        int type = position < mItemCount ? mAdapter.getItemViewType(position) : -1;
        if (type >= 0) {
            if (mScrap.get(type) == null) {
                mScrap.put(type, new ArrayList<View>());
            }
            mScrap.get(type).add(child);
        }
    }

    /** Takes every child off; their views are kept for reuse unless the data changed under them. */
    void recycleAllChildren() {
        for (int i = 0; i < getChildCount() && !mDataChanged; i++) {
            recycle(getChildAt(i), mFirstPosition + i);
        }
        mDataChanged = false;
        mPressedView = null;
        removeAllViewsInLayout();
    }

    @Override
    public void requestLayout() {
        mLayoutRequested = true;
        super.requestLayout();
    }

    /** What the scroll listener changes (items, selection) is laid out at once: a layout asked for
     * while in layout would be lost. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int pass = 0; pass < 2; pass++) {
            layoutChildren();
            mLayoutRequested = false;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mItemCount);
            }
            if (!mLayoutRequested) {
                break;
            }
        }
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    /** Moves the content dx pixels to the left (right when negative); false when it can't move. */
    private boolean scrollByPixels(int dx) {
        if (getChildCount() == 0) {
            return false;
        }
        int position = mFirstPosition;
        int left = mFirstLeft;
        mFirstLeft -= dx;
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        invalidate();
        return position != mFirstPosition || left != mFirstLeft;
    }

    private void startScroll(int state) {
        mScrollerLastX = 0;
        setScrollState(state);
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    public void smoothScrollToPositionFromLeft(int position, int offset) {
        if (getChildCount() == 0) {
            setSelectionFromLeft(position, offset);
            return;
        }
        position = Math.max(0, Math.min(mItemCount - 1, position));
        int index = position - mFirstPosition;
        int from = index >= 0 && index < getChildCount() ? getChildAt(index).getLeft() : getChildAt(0).getLeft()
                + index * ((getChildAt(getChildCount() - 1).getRight() - getChildAt(0).getLeft()) / getChildCount());
        mSmoothPosition = position;
        mSmoothOffset = offset;
        mScroller.forceFinished(true);
        mScroller.startScroll(0, 0, from - getPaddingLeft() - offset, 0, 250);
        startScroll(OnScrollListener.SCROLL_STATE_FLING);
    }

    private void setPressedView(View view) {
        if (mPressedView != null) {
            mPressedView.setPressed(false);
        }
        mPressedView = view;
        if (view != null) {
            view.setPressed(true);
        }
        invalidate();
    }

    /** Sees every gesture first, so a child that takes clicks itself still lets a drag through. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            endTouch();
            return false;
        }
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return isClickable() || isLongClickable();
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) { // the down was handled on its way in
            handleTouch(ev);
        }
        return true;
    }

    /** Returns whether the list is being dragged. */
    private boolean handleTouch(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        // No long press is timed here, so a held item never gets a long click; the library, like
        // Android's AbsListView, posts a long-press check on touch down.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mLastX = x;
                // a touch stops a fling or smooth scroll and holds the list
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                removeCallbacks(mScrollStep);
                mSmoothPosition = INVALID_POSITION;
                mMotionPosition = INVALID_POSITION;
                for (int i = 0; i < getChildCount() && !mDragging; i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight() && ev.getY() >= child.getTop() && ev.getY() < child.getBottom()) {
                        mMotionPosition = mFirstPosition + i;
                        setPressedView(child);
                    }
                }
                setScrollState(mDragging ? OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : OnScrollListener.SCROLL_STATE_IDLE);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mConfiguration.getScaledTouchSlop()) {
                    mDragging = true;
                    mLastX = x;
                    mMotionPosition = INVALID_POSITION;
                    setPressedView(null);
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    int dx = (int) (mLastX - x);
                    mLastX -= dx;
                    scrollByPixels(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mConfiguration.getScaledMaximumFlingVelocity());
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mConfiguration.getScaledMinimumFlingVelocity()) {
                        // The fling simply stops where the content can't move further; the
                        // library, like Android's AbsListView, draws edge-effect glows when the
                        // list is pulled or flung past either end.
                        mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        startScroll(OnScrollListener.SCROLL_STATE_FLING);
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else if (mMotionPosition != INVALID_POSITION && mMotionPosition < mItemCount && mAdapter.isEnabled(mMotionPosition)
                        && getChildAt(mMotionPosition - mFirstPosition) != null) {
                    performItemClick(getChildAt(mMotionPosition - mFirstPosition), mMotionPosition, mAdapter.getItemId(mMotionPosition));
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                break;
            default:
                break;
        }
        return mDragging;
    }

    private void endTouch() {
        mDragging = false;
        mMotionPosition = INVALID_POSITION;
        setPressedView(null);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Every pressed or activated child gets the selector here, while the library, like
        // Android's AbsListView, draws it over a single rectangle, the pressed or selected item.
        for (int i = 0; i < getChildCount() && mSelector != null; i++) {
            View child = getChildAt(i);
            if (child.isPressed() || child.isActivated()) {
                mSelector.setState(child.getDrawableState());
                mSelector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                mSelector.draw(canvas);
            }
        }
        super.dispatchDraw(canvas);
    }
}
