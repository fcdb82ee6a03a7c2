// Stand-in for the it.sephiroth HListView library (not served by any registry): lays the adapter's
// items out left to right from the first visible position, optionally stacked from the right.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HListView extends AbsHListView {
    private boolean mStackFromRight;

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With few items, they keep to the right edge rather than the left one. */
    public void setStackFromRight(boolean stackFromRight) {
        mStackFromRight = stackFromRight;
        requestLayout();
    }

    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    /** Puts the item at position x pixels from the left padding, at the next layout. */
    @Override
    public void setSelectionFromLeft(int position, int x) {
        mFirstPosition = position;
        mFirstLeft = x;
        requestLayout();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Returns the child's measured width; availableHeight < 0 leaves the height free. */
    private int measureItem(View child, int availableHeight) {
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight),
                        availableHeight < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY), 0, child.getLayoutParams().height));
        return child.getMeasuredWidth();
    }

    /** Without an exact height the list is as tall as its first item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mItemCount > 0) {
            View child = obtainView(0);
            measureItem(child, -1);
            int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
            recycle(child, 0);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    private void addItem(View child, int position, int left, int index) {
        int width = child.getMeasuredWidth();
        addViewInLayout(child, index, child.getLayoutParams(), true);
        child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
        setCheckedState(child, position);
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    /** Adds items from the one after the last child until the right edge; returns where they end. */
    private int fillRight(int x, int right, int availableHeight) {
        int position = mFirstPosition + getChildCount();
        while (position < mItemCount && x < right) {
            View child = obtainView(position);
            int width = measureItem(child, availableHeight);
            if (getChildCount() == 0 && x + width <= getPaddingLeft() && position < mItemCount - 1) {
                recycle(child, position); // wholly left of the list: skipped
                mFirstPosition = position + 1;
            } else {
                addItem(child, position, x, -1);
            }
            x += width;
            position++;
        }
        return x;
    }

    @Override
    void layoutChildren() {
        recycleAllChildren();
        if (mAdapter == null || mItemCount == 0) {
            mFirstPosition = 0;
            mFirstLeft = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mFirstPosition = Math.max(0, Math.min(mItemCount - 1, mFirstPosition));
        // a gap before the first item is taken up by the items before it
        while (mFirstLeft > 0 && mFirstPosition > 0) {
            View child = obtainView(--mFirstPosition);
            mFirstLeft -= measureItem(child, availableHeight);
            recycle(child, mFirstPosition);
        }
        int end = fillRight(left + mFirstLeft, right, availableHeight);
        if (getChildCount() == 0) { // no room at all
            return;
        }
        // the last item never stops short of the right edge while there are items before the first
        if (end < right && mFirstPosition + getChildCount() == mItemCount) {
            offsetChildren(right - end);
            while (mFirstPosition > 0 && getChildAt(0).getLeft() > left) {
                View child = obtainView(mFirstPosition - 1);
                int width = measureItem(child, availableHeight);
                addItem(child, --mFirstPosition, getChildAt(0).getLeft() - width, 0);
            }
        }
        // nor does the first item start right of the left edge, unless stacked from the right
        if (mFirstPosition == 0 && getChildAt(0).getLeft() > left && !mStackFromRight) {
            offsetChildren(left - getChildAt(0).getLeft());
            fillRight(getChildAt(getChildCount() - 1).getRight(), right, availableHeight);
        }
        mFirstLeft = getChildAt(0).getLeft() - left;
    }
}
