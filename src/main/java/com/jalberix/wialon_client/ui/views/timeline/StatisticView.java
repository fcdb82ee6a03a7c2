package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalberix.wialon_client.utils.UIUtils;

/**
 * The header of a timeline column: the name of the event type it shows (and a value under it, if
 * any) over a bar in the column's color. Tapping it opens the filter.
 */
public class StatisticView extends TextView {
    private static final float BAR_HEIGHT = UIUtils.dpToPx(4);
    private final Paint mBarPaint = new Paint();
    private String mName = "";
    private String mValue = "";

    public StatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setName(String name) {
        mName = name;
        showText();
    }

    public void setValue(String value) {
        mValue = value;
        showText();
    }

    private void showText() {
        setText(TextUtils.isEmpty(mValue) ? mName : mName + "\n" + mValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() - BAR_HEIGHT, getWidth(), getHeight(), mBarPaint);
    }
}
