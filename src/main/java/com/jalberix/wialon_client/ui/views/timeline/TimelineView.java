/*
 * Draws a vertical 24-hour timeline: a date badge at the top, one labelled grid line per time
 * step, and event views added through add() and placed in one of four columns by tab position.
 * onMeasure has to run before onLayout and onDraw. It turns the static scaleFactor into the step
 * length and multFactor into the row height, splits the width into equal columns, and measures
 * each child from its start and end times. onLayout then turns each child's start time into a y
 * offset within its day. Tapping a child asks the TimelineItemCallback for a ListView and shows it
 * in a PopupWindow kept in a static field, so a new popup opens only while none from any instance
 * is showing.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimelineView extends ViewGroup {

    private static final int BACKGROUND_COLOR = Color.parseColor("#f9f9f9");

    private static final int GRAY_TEXT_COLOR = Color.parseColor("#8d8d8d");

    private static final int LINE_COLOR = Color.parseColor("#c6c7c9");

    /**
     * Paints are static and shared by every instance; drawGrid changes LINE_PAINT's stroke width
     * at draw time, so that change affects all timelines.
     */
    private static final Paint LINE_PAINT = new Paint();

    private static final Paint ROUNDED_RECT_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final TextPaint LARGE_TIME_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final TextPaint SMALL_TIME_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final TextPaint DATE_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final long HOUR = 60 * 60 * 1000;

    private static final ScaleHelper scaleHelper = new ScaleHelper();

    private static final int DEFAULT_ROW_HEIGHT = (int) UIUtils.dpToPx(32);

    private static final int BOTTOM_HEIGHT = (int) UIUtils.dpToPx(7.75f);

    private static final int TOP_HEIGHT = (int) UIUtils.dpToPx(24.25f);

    /**
     * Horizontal padding on each side of the date text inside the badge; also the x offset of that
     * text from the badge's left edge.
     */
    private static final float LR_PADDING = (int) UIUtils.dpToPx(16);

    private static final float ROUNDED_CORNER = (int) UIUtils.dpToPx(8);

    /**
     * Number of event columns; the width is split into this many equal parts, and a child whose
     * position is not below it makes onLayout throw.
     */
    static final int MAX_COLUMN_COUNT = 4;

    /**
     * Length of one day in milliseconds; timeStepCount is this divided by the step, e.g. 24h /
     * 30min = 48 rows.
     */
    private static final long MAX_TIME = 24 * 60 * 60 * 1000L;

    private static final long MIN_TIME = 0L;

    private static final long TIME_STEP_COUNT = 48L;

    private static final long TIME_STEP = 30 * 60 * 1000L;

    private static final float ROUNDED_RECT_WIDTH;

    private static final float ROUNDED_RECT_HEIGHT;

    private static final float ROUNDED_RECT_TOP;

    private static final float DATE_TEXT_Y;

    /**
     * Shared by all instances and read only in onMeasure, where ScaleHelper converts it into the
     * step length in milliseconds; a new value takes effect on the next measure pass.
     */
    public static double scaleFactor = 1.0;

    /**
     * Multiplies DEFAULT_ROW_HEIGHT to give the row height; like scaleFactor it is static and read
     * on measure and draw.
     */
    private static double multFactor = 1.0;
    static {
        LINE_PAINT.setColor(LINE_COLOR);
        LINE_PAINT.setStrokeWidth(UIUtils.dpToPx(0.5f));
        LARGE_TIME_PAINT.setColor(Color.BLACK);
        LARGE_TIME_PAINT.setTextSize(UIUtils.textSize(16));
        LARGE_TIME_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        SMALL_TIME_PAINT.setColor(GRAY_TEXT_COLOR);
        SMALL_TIME_PAINT.setTextSize(UIUtils.textSize(14));
        SMALL_TIME_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        DATE_PAINT.setColor(GRAY_TEXT_COLOR);
        DATE_PAINT.setTextSize(UIUtils.textSize(12));
        DATE_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        ROUNDED_RECT_PAINT.setColor(LINE_COLOR);
        ROUNDED_RECT_PAINT.setStyle(Paint.Style.STROKE);

        // The badge is sized from a sample date string measured in DATE_PAINT, so a date shown in
        // it should have the same length.
        Rect dateRect = new Rect();
        DATE_PAINT.getTextBounds("00.00.0000", 0, "00.00.0000".length(), dateRect);
        final float tbPadding = UIUtils.dpToPx(4);
        ROUNDED_RECT_WIDTH = dateRect.width() + LR_PADDING * 2;
        ROUNDED_RECT_HEIGHT = dateRect.height() + tbPadding * 2;
        ROUNDED_RECT_TOP = 0;
        DATE_TEXT_Y = ROUNDED_RECT_TOP + dateRect.height() + tbPadding;
    }

    private DateFormat mDateFormat;

    private double rowHeight;

    private int eventColumnWidth;

    private long timeStepCount;

    private long timeStep;

    /**
     * Left x of each column, filled in onMeasure; e.g. width 1080 gives column width 270 and
     * points 0, 270, 540, 810. onLayout indexes it by LayoutParams.position.
     */
    private int[] eventXPoint;

    /**
     * Static, so one popup is shared by every TimelineView; the click handler only opens a new one
     * when this is null or not showing.
     */
    private static PopupWindow popupWindow;

    private final View.OnClickListener clickListener = new ItemClickListener();

    private final View.OnTouchListener touchListener = new EventViewTouchListener();

    private TimelineItemCallback callback;

    /**
     * Y of the last touch inside a child, relative to that child, written by the touch listener
     * before the click fires and used to place the popup near the finger.
     */
    private int childYTouch = 0;

    private String currentDayAsString = "";

    public static void setScaleFactor(double scaleFactor) {
        TimelineView.scaleFactor = scaleFactor;
    }
    public static double  getScaleFactor() {
        return TimelineView.scaleFactor;
    }
    public static void setMultFactor(double multFactor) {
        TimelineView.multFactor = multFactor;
    }

    public TimelineView(Context context) {
        super(context);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and the grid is
     * painted there.
     */
    private void init(Context context) {
        setWillNotDraw(false);
        mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        // Grid labels format plain offsets from epoch such as 3 * 30 min; with UTC those read as
        // clock times (01:30) instead of being shifted by the device zone.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        rowHeight = DEFAULT_ROW_HEIGHT;
        timeStepCount = TIME_STEP_COUNT;
        timeStep = TIME_STEP;
        setBackgroundColor(BACKGROUND_COLOR);
    }

    /**
     * The child's column is tabPosition; hasNextDay is true when the last event's end (seconds,
     * scaled to ms) lies after pair.end. The Tag lets the click handler ask the callback for this
     * pair's list. pair.events must not be empty, since the last element is read.
     */
    public void add(PairTime pair, int pairOrder, int tabPosition) {
        EventView view = new EventView(getContext(), pair.events.size());
        ViewGroup.LayoutParams lp = new LayoutParams(pair.start, pair.end, pair.events.get(pair.events.size() - 1).to.t * 1000L > pair.end, tabPosition);
        view.setLayoutParams(lp);
        view.setOnClickListener(clickListener);
        view.setOnTouchListener(touchListener);
        view.setColors(TimelineUtils.getColumnColor(tabPosition), TimelineUtils.getSelectedColumnColor(tabPosition));
        view.setTag(new Tag(pairOrder, tabPosition));
        addView(view);
    }

    public void setDate(String dateAsString) {
        currentDayAsString = dateAsString;
    }

    public void setTimelineItemCallback(TimelineItemCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops all children and the column points; eventXPoint stays null until the requested measure
     * pass rebuilds it.
     */
    public void reset() {
        eventXPoint = null;
        eventColumnWidth = 0;
        removeAllViews();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        timeStep = scaleHelper.convert(scaleFactor).intValue();
        timeStepCount = (int)(MAX_TIME / timeStep);
        rowHeight = DEFAULT_ROW_HEIGHT * multFactor;
        // The desired width is the padding plus the previous measured width, so in practice the
        // parent's spec decides the width.
        int thisWidthSpec = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getMeasuredWidth(),
                widthMeasureSpec, 1);
        eventColumnWidth = getColumnWidth(MeasureSpec.getSize(thisWidthSpec));
        calculateColumnStartXPoints();
        int viewHeight =  calculateHeight();
        viewHeight += getPaddingBottom() + getPaddingTop() + TOP_HEIGHT + BOTTOM_HEIGHT;
        determineChildsSize();
        // Height is the full day of rows plus TOP_HEIGHT for the date badge and BOTTOM_HEIGHT
        // under the last line, whatever the height spec says.
        setMeasuredDimension(thisWidthSpec, viewHeight);
    }

    private int getColumnWidth(int viewWidth) {
        return viewWidth / MAX_COLUMN_COUNT;
    }

    private void calculateColumnStartXPoints() {
        eventXPoint = new int[MAX_COLUMN_COUNT];
        int x = 0;
        for (int i = 0; i < MAX_COLUMN_COUNT; i++) {
            eventXPoint[i] = x;
            x += eventColumnWidth;
        }
    }

    private int calculateHeight() {
        return (int) (DEFAULT_ROW_HEIGHT * timeStepCount * multFactor);
    }

    /**
     * Each child gets exactly one column's width and a height proportional to its duration. If
     * that height is under three quarters of a default row, it is raised to a full row and
     * drawCircle is set. sourceHeight keeps the true height so onLayout can center the enlarged
     * view on its real time.
     */
    private void determineChildsSize() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            TimelineView.LayoutParams params = (TimelineView.LayoutParams) view.getLayoutParams();
            params.width = eventColumnWidth;
            params.height = calculateChildHeight(params.timeStart, params.timeEnd, params.hasNextDay);
            params.sourceHeight = params.height;
            params.drawCircle = false;
            if(params.height < DEFAULT_ROW_HEIGHT * 3f/4f) {
                params.height = DEFAULT_ROW_HEIGHT;
                params.drawCircle = true;
            }

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            if(params.drawCircle) {
                view.invalidate();
            }
        }
    }

    /**
     * Converts both times to offsets within their day and scales them by rowHeight per timeStep.
     * E.g. 30 min steps and rowHeight 64: 09:00 gives 18 steps (y 1152), 10:15 gives 20.5 steps (y
     * 1312), so the height is 160.
     */
    private int calculateChildHeight(long timeStart, long timeEnd, boolean hasNextDay) {
        long storedTime = findTimelineKeyByTime(timeStart);
        double startY = rowHeight * ((double) storedTime / timeStep);
        storedTime = findTimelineKeyByTime(timeEnd);
        double endY = rowHeight * ((double) storedTime / timeStep);
        return (int) (endY - startY);
    }

    /**
     * Returns the milliseconds since the start of the day containing time, in DateTime's simple
     * time zone. It throws if the result falls outside 0..MAX_TIME.
     */
    private long findTimelineKeyByTime(long time) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long result = time - calendar.getTimeInMillis();
        if (result < MIN_TIME || result > MAX_TIME) {
            throw new IllegalArgumentException(String.format("time must be between %d and" +
                    " %d. [time = %d]", MIN_TIME, MAX_TIME, result));
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
    }

    /**
     * True when this row's time is a whole number of hours; with 30 min steps row 2 (60 min)
     * qualifies and row 3 (90 min) does not.
     */
    private boolean isFullHour(int position) {
        return position * timeStep % HOUR == 0;
    }

    private void drawGrid(Canvas c) {
        Date date = new Date();
        // drawLines takes four floats per segment (startX, y, endX, y), one segment per row.
        float[] lines = new float[(int) timeStepCount * 4];
        int width = getWidth();
        // A stroke width of 0 draws one-pixel hairlines whatever the canvas scale.
        LINE_PAINT.setStrokeWidth(0);
        final float leftPadding = UIUtils.dpToPx(8);
        final float rightPadding = UIUtils.dpToPx(4);
        for (int i = 0; i < timeStepCount; i++) {
            long time = i * timeStep;
            rowHeight = DEFAULT_ROW_HEIGHT * multFactor;
            float y = (float) (rowHeight * i + TOP_HEIGHT);
            date.setTime((time));
            String text = mDateFormat.format(date);
            Rect textRect = new Rect();
            Paint paint;
            if (isFullHour(i)) {
                paint = LARGE_TIME_PAINT;
            } else {
                paint = SMALL_TIME_PAINT;
            }
            paint.getTextBounds(text, 0, text.length(), textRect);
            // Each grid line starts just right of its label, so bold hour labels push their line
            // start further than the small half-hour ones.
            setupPoints(lines, i, leftPadding + textRect.width() + rightPadding, y, width);
            c.drawText(text, leftPadding, y + textRect.height() / 2, paint);
        }
        c.drawLines(lines, LINE_PAINT);
        // A closing line under the last row, since the loop draws rows 0 to timeStepCount - 1
        // only.
        float y = (float) (rowHeight * timeStepCount + TOP_HEIGHT);
        c.drawLine(0, y, width, y, LINE_PAINT);
        // The date badge is centered horizontally at the very top, inside the TOP_HEIGHT band
        // above the first row.
        float roundRectLeft = (width - ROUNDED_RECT_WIDTH) / 2;
        drawRect(c, roundRectLeft, ROUNDED_RECT_TOP, ROUNDED_RECT_WIDTH,
                ROUNDED_RECT_HEIGHT, ROUNDED_CORNER);
        c.drawText(currentDayAsString, LR_PADDING + roundRectLeft, DATE_TEXT_Y,
                DATE_PAINT);
    }

    private void drawRect(Canvas canvas, float x, float y, float w, float h,
                          float rx) {
        // The float-coordinate drawRoundRect overload exists only from Lollipop on, so older
        // versions draw a path built by TimelineUtils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawPath(TimelineUtils.drawPreLollipopRoundRect(x, y, x + w, y + h, rx, rx, false),
                    ROUNDED_RECT_PAINT);
        } else {
            canvas.drawRoundRect(x, y, x + w, y + h, rx, rx, ROUNDED_RECT_PAINT);
        }
    }

    private void setupPoints(float[] lines, int position, float startX, float y, int width) {
        lines[position * 4 + 1] = y;
        lines[position * 4 + 2] = width;
        lines[position * 4 + 3] = y;
        lines[position * 4 + 0] = startX;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof TimelineView.LayoutParams;
    }

    @Override
    protected TimelineView.LayoutParams generateDefaultLayoutParams() {
        return new TimelineView.LayoutParams(0, 0);
    }

    @Override
    public TimelineView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TimelineView.LayoutParams(getContext(), attrs);
    }

    /**
     * The source params are not copied: the result has zero size, zero times and column 0.
     */
    @Override
    protected TimelineView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            final TimelineView.LayoutParams params = (TimelineView.LayoutParams) v.getLayoutParams();

            if (params.position >= MAX_COLUMN_COUNT) {
                throw new IllegalArgumentException(String.format("LayoutParams.position" +
                        " must be less than" +
                        " MAX_COLUMN_COUNT. [position = %d; MAX_COLUMN_COUNT = %d]",
                        params.position, MAX_COLUMN_COUNT));
            }

            // startY uses the same offset-to-pixels formula as calculateChildHeight, rounded, and
            // everything is shifted down by TOP_HEIGHT to clear the date badge.
            int startX = eventXPoint[params.position];
            long storedTime = findTimelineKeyByTime(params.timeStart);
            int startY = (int) Math.round(rowHeight * ((double) storedTime / timeStep));
            int curWidth = v.getMeasuredWidth();
            int curHeight = v.getMeasuredHeight();
            // Nonzero only for children enlarged in measure; e.g. sourceHeight 40 raised to 96
            // gives an offset of 28, moving the view up so its middle stays on the true interval.
            int topOffset = (params.height - params.sourceHeight)/2;
            v.layout(startX, startY + TOP_HEIGHT - topOffset, startX + curWidth, startY + curHeight + TOP_HEIGHT - topOffset);
        }
    }


    /**
     * Carries a child's absolute start and end times in ms and its column; drawCircle and
     * sourceHeight are written during measure.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        final long timeStart;

        final long timeEnd;

        final boolean hasNextDay;

        public final int position;
        public boolean drawCircle;
        public int sourceHeight;

        /**
         * The framework constructors give zero times and column 0, so only the public constructor
         * used by add() places a child meaningfully.
         */
        private LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            timeStart = 0;
            timeEnd = 0;
            hasNextDay = false;
            position = 0;
        }

        private LayoutParams(int width, int height) {
            super(width, height);
            timeStart = 0;
            timeEnd = 0;
            hasNextDay = false;
            position = 0;
        }

        private LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            timeStart = 0;
            timeEnd = 0;
            hasNextDay = false;
            position = 0;
        }

        public LayoutParams(long timeStart, long timeEnd, boolean hasNextDay, int position) {
            super(0, 0);
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.position = position;
            this.hasNextDay = hasNextDay;
        }
    }

    /**
     * Supplies the popup's list for a tapped item; itemPosition receives the pairOrder given to
     * add().
     */
    public interface TimelineItemCallback {
        ListView getPopupListView(TimelineView view, int itemPosition, int tabPosition);
    }

    private class Tag {

        private final int pairOrder;
        private final int tabPosition;

        Tag(int pairOrder, int tabPosition) {
            this.pairOrder = pairOrder;
            this.tabPosition = tabPosition;
        }
    }

    private class ItemClickListener implements OnClickListener {

        @Override
        public void onClick(final View v) {
            // The view is marked checked while its popup is open; the dismiss listener unchecks
            // it.
            if (callback != null && (popupWindow == null || !popupWindow.isShowing())) {
                ((EventView) v).check(true);
                final View rootPopupView = UIUtils.inflate(getContext(), R.layout.view_timeline_popup);
                Tag tag = (Tag) v.getTag();
                final ListView contentListView = callback.getPopupListView(TimelineView.this, tag.pairOrder, tag.tabPosition);
                contentListView.setVerticalScrollBarEnabled(false);
                // The popup's left strip takes its background from the timeline_popups array at
                // the tab index, so that array needs an entry for each tab used.
                TypedArray drawables = getResources().obtainTypedArray(R.array.timeline_popups);
                rootPopupView.findViewById(R.id.left).setBackgroundResource(drawables.getResourceId(tag.tabPosition, 0));
                drawables.recycle();
                int height = TimelineUtils.getListViewHeight(contentListView.getAdapter().getCount());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height);
                ((ViewGroup) rootPopupView.findViewById(R.id.contentContainer)).addView(contentListView, layoutParams);
                int w = getResources().getDimensionPixelSize(R.dimen.timeline_popup_container_width);
                // The popup height is the list height plus 32 dp of extra room.
                popupWindow = new PopupWindow(rootPopupView, w, (int) UIUtils.dpToPx(32) + height, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                // A background drawable is set so that outside touches can dismiss the popup.
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // The popup is placed at half the child's screen x and at the child's top plus the
                // recorded touch y.
                popupWindow.showAtLocation(TimelineView.this, Gravity.NO_GRAVITY, location[0] / 2, location[1] + childYTouch);
                popupWindow.setOnDismissListener(
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                ((EventView) v).check(false);
                            }
                        }
                );
            }
        }

    } // ItemClickListener

    private class EventViewTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the event still reaches the click handling; this listener only
            // records where the finger was.
            childYTouch =(int) event.getY();
            return false;
        }

    } // EventViewTouchListener

    /**
     * Total content height from the last measured step count, excluding padding, multiplied by
     * scale.
     */
    public double getCalcHeight(double scale) {
        return (DEFAULT_ROW_HEIGHT * multFactor * timeStepCount + TOP_HEIGHT + BOTTOM_HEIGHT) * scale;
    }
}
