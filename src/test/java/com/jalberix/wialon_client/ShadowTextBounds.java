package com.jalberix.wialon_client;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

/**
 * Text has bounds, as a font gives them (Robolectric's legacy graphics gives none, and the maps
 * size their glyph markers by them): 0.6 em a character, 0.8 em above the baseline, 0.2 below.
 */
@Implements(value = Paint.class, shadowPicker = ShadowTextBounds.Picker.class)
public class ShadowTextBounds extends ShadowPaint {
    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        float size = getTextSize();
        bounds.set(0, Math.round(-0.8f * size), Math.round(0.6f * size * (end - start)), Math.round(0.2f * size));
    }

    /** Native graphics (StartApp) keeps its own Paint, which draws the text. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowTextBounds.class, ShadowNativePaint.class);
        }
    }
}
