/*
 * Draws one timeline segment as a bar in a normal or selected color, with an optional centered
 * circle and a count label. The event count is fixed at construction and measured once in init.
 * onDraw reads the TimelineView.LayoutParams assigned by the parent to choose between a
 * full-height bar and a narrower bar behind the circle. check switches the color and redraws.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalberix.wialon_client.utils.UIUtils;

public class EventView extends View {
    private static final float LIMIT_HEIGHT = UIUtils.dpToPx(32) * 2f / 3f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

private int normalColor, selectedColor;
private boolean isSelected;
private int eventsNumber;
private Rect textBounds;

    public EventView(Context context) {
        super(context);
        init(context);
    }

    public EventView(Context context, int eventsNumber) {
        super(context);
        // Counts above 99 are shown as 99
        this.eventsNumber = (eventsNumber > 99) ? 99 : eventsNumber;
        // eventsNumber is set before init so that the text bounds measured there fit the digits
        // actually drawn. The other constructors leave it at 0, which onDraw never draws.
        init(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EventView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        circlePaint.setColor(Color.WHITE);
        textBounds = new Rect();
        String number = String.valueOf(eventsNumber);

        textPaint.setColor(Color.WHITE);
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getTextBounds(number, 0, number.length(), textBounds);
    }

    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        setSelected(true);
    }

    /**
     * Stores the flag that onDraw uses to pick selectedColor or normalColor, then invalidates so
     * the bar repaints in that color.
     */
    public void check(boolean isSelected) {
        this.isSelected = isSelected;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int paintColor = isSelected ? selectedColor : normalColor;
        linePaint.setColor(paintColor);
        final int height = getHeight();
        final int width = getWidth();
        // The cast requires the view to carry TimelineView.LayoutParams; with any other params it
        // throws ClassCastException.
        final TimelineView.LayoutParams lp = (TimelineView.LayoutParams) getLayoutParams();

        int top = 0;
        int targetHeight = height;
        if (lp.drawCircle) {
            canvas.drawCircle(width / 2, height / 2, UIUtils.dpToPx(16), linePaint);
            // The bar shrinks to sourceHeight and is centered vertically behind the 16dp circle:
            // with height 100 and sourceHeight 40, top is 30 and the bar spans 30 to 70.
            top = (height - lp.sourceHeight) / 2;
            targetHeight = lp.sourceHeight;
        }

        canvas.drawRect(0, top, width, targetHeight + top, linePaint);

        if (eventsNumber > 1) {
            // The text is center-aligned horizontally, so only the baseline is shifted: for height
            // 96 and text bounds 22 high, y is 48 + 11 = 59. A single event gets no label.
            canvas.drawText(String.valueOf(eventsNumber), width / 2, height / 2 + textBounds.height() / 2, textPaint);
        }
    }
}
