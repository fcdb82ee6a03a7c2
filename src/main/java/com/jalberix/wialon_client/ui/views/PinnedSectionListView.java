/*
 * Draws the adapter's nearest pinned-type row above the first visible row as a fixed header over
 * the list, and pushes it up when the next pinned row reaches it. The constructor installs an
 * internal scroll listener, and each scroll event runs updatePinnedView before being forwarded to
 * the caller's listener. updatePinnedView finds the section row, gets its view from the adapter,
 * measures and lays it out, and sets the vertical offset. dispatchDraw then paints that view on
 * top of the children. Drag scrolling can also be switched off while taps still pass through.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose adapter names pinned view types: the row of that type above the first visible row
 * (a section's header) is drawn fixed at the top, pushed up by the next section's header.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private boolean mScrollingEnabled = true;
    private OnScrollListener mOnScrollListener;
    private View mPinnedView;
    private int mPinnedTop;

    private final OnScrollListener mPinningListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            updatePinnedView(firstVisibleItem, visibleItemCount);
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The overridden setter only stores the caller's listener, so the pinning listener must be
        // registered through super or the pinned view would never update.
        super.setOnScrollListener(mPinningListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * While false, drags don't scroll the list.
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // && binds tighter than ||, so with scrolling off a move is consumed before ListView sees
        // it, while down and up still reach super and taps keep working.
        return !mScrollingEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE || super.onTouchEvent(event);
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // With header or footer views the list wraps the adapter, so the pinned check goes to the
        // wrapped adapter, but the view type is still read from the outer adapter at the list
        // position.
        ListAdapter pinned = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        return pinned instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) pinned).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        int section = firstVisibleItem;
        // Walks back to the nearest pinned row. For example, with pinned rows at 0 and 5 and first
        // visible row 7, section ends at 5; with no pinned row at or above, it ends at -1.
        while (adapter != null && section >= 0 && section < adapter.getCount() && !isPinned(adapter, section)) {
            section--;
        }
        // Clearing mPinnedView here makes dispatchDraw draw nothing.
        if (adapter == null || visibleItemCount == 0 || section < 0 || section >= adapter.getCount()) {
            mPinnedView = null;
            return;
        }
        // The previous pinned view is passed as convertView so the adapter can reuse it.
        mPinnedView = adapter.getView(section, mPinnedView, this);
        if (mPinnedView.getLayoutParams() == null) {
            mPinnedView.setLayoutParams(generateDefaultLayoutParams());
        }
        // The width is the list's content width, exact, and the height is left unspecified so the
        // row takes its natural height.
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
        mPinnedTop = 0;
        for (int i = 1; i < visibleItemCount && i < getChildCount(); i++) {
            if (isPinned(adapter, firstVisibleItem + i)) {
                // Child i shows position firstVisibleItem + i. With a 40 px header and the next
                // header's top at 25, the offset is -15, so the header moves up 15 px; min keeps
                // it from dropping below the top.
                mPinnedTop = Math.min(0, getChildAt(i).getTop() - mPinnedView.getMeasuredHeight());
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The pinned view is drawn after the children, so it covers the rows under it.
        super.dispatchDraw(canvas);
        if (mPinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedTop);
            mPinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
