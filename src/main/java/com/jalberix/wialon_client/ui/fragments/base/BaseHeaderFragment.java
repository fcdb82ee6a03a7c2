/*
 * Builds each header screen's view from one shared layout. onCreateView inflates the header, wires
 * its single button, applies the header type and then adds the subclass's content from setContent
 * beneath it. The button's icon, its click action and the container's visibility all follow
 * getHeaderType(). A subclass can change that type and re-apply it with forceUpdateHeader. The
 * title and colour setters do nothing until the view exists.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;

/**
 * A screen with a header above its content: the menu or back button and the title, per
 * getHeaderType(); EMPTY has no header.
 */
public abstract class BaseHeaderFragment extends BaseFragment {

    /**
     * The default type is MENU_TITLE_MAP. Only BACK_TITLE_MAP gives the back icon and back action,
     * and EMPTY hides the whole header.
     */
    public enum HeaderType {
        BACK_TITLE_MAP, MENU_TITLE_MAP, EMPTY
    }

    private View mHeaderContainer;
    private TextView mHeaderButton;
    private TextView mTitle;
    /**
     * Optional back action; when it is null, a back click falls through to the activity's
     * onBackPressed.
     */
    private View.OnClickListener mOnBackClickListener;

    /**
     * The returned view is added to the content container, so it must not already have a parent.
     */
    protected abstract View setContent(LayoutInflater inflater, ViewGroup container);

    protected HeaderType getHeaderType() {
        return HeaderType.MENU_TITLE_MAP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_base_header, container, false);
        mHeaderContainer = root.findViewById(R.id.header_container);
        mTitle = (TextView) root.findViewById(R.id.header_title);
        mHeaderButton = (TextView) root.findViewById(R.id.header_button);
        mHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any type but BACK_TITLE_MAP, EMPTY included, opens the activity's menu. The type
                // is read at click time, so a later change applies without rewiring the button.
                if (getHeaderType() != HeaderType.BACK_TITLE_MAP) {
                    ((MainActivity) mActivity).toggleMenu(view);
                } else if (mOnBackClickListener != null) {
                    mOnBackClickListener.onClick(view);
                } else {
                    mActivity.onBackPressed();
                }
            }
        });
        // Must run after the three views are found, because it checks only the container and then
        // uses the button.
        forceUpdateHeader();
        ViewGroup content = (ViewGroup) root.findViewById(R.id.header_content);
        content.addView(setContent(inflater, content));
        return root;
    }

    /**
     * Before onCreateView the container is null and this does nothing.
     */
    protected void forceUpdateHeader() {
        if (mHeaderContainer != null) {
            HeaderType type = getHeaderType();
            mHeaderContainer.setVisibility(type == HeaderType.EMPTY ? View.GONE : View.VISIBLE);
            mHeaderButton.setText(type == HeaderType.BACK_TITLE_MAP ? R.string.icon_back : R.string.icon_menu);
        }
    }

    protected void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /** The button and title turn dark on a light background, so that they show. */
    protected void setHeaderBackgroundColor(int color) {
        if (mHeaderContainer != null) {
            mHeaderContainer.setBackgroundColor(color);
            // Luminance runs from 0 to 1. Pure yellow (about 0.93) gets black text, while mid-grey
            // 0x808080 (about 0.22) gets white.
            int text = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
            mHeaderButton.setTextColor(text);
            mTitle.setTextColor(text);
        }
    }

    protected void setOnBackClickListener(View.OnClickListener listener) {
        mOnBackClickListener = listener;
    }

    protected View getHeaderContainerView() {
        return mHeaderContainer;
    }

    /** The activity's basket button of the timeline's checked events (it shows their count). */
    protected View getEventCache() {
        // Searched in the activity's views, not in this fragment's.
        return mActivity.findViewById(R.id.eventCache);
    }

    /** The basket's icon beside the button, shown and hidden with it. */
    protected View getCacheStub() {
        return mActivity.findViewById(R.id.cacheStub);
    }
}
