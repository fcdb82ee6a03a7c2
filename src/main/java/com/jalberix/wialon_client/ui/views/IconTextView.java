package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalberix.wialon_client.Constants;

/**
 * Shows the icon_* strings in the app's icon font (Typeface caches the font by its asset path).
 */
public class IconTextView extends TextView {

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), Constants.WIALON_ICONS_FONT_PATH));
    }
}
