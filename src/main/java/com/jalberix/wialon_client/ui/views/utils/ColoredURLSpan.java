package com.jalberix.wialon_client.ui.views.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn in the app's link colour, without underline; a tap opens it as URLSpan does.
 */
public class ColoredURLSpan extends URLSpan {
    private static final int LINK_COLOR = 0xFF1E88E5;

    public ColoredURLSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(LINK_COLOR);
        ds.setUnderlineText(false);
    }
}
