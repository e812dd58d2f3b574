/*
 * Draws an analog clock face as an image view: a rounded outline, twelve hour ticks, a small
 * centre ring, and hour and minute hands, all in one foreground colour. setTimeSinceMidnight turns
 * milliseconds into whole hours and minutes and requests a redraw. onMeasure derives stroke widths
 * from the measured width. onDraw reads those sizes and the stored time, so drawing is only
 * correct after a measure pass has set width, height and unit.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.util.DateUtil;

public class WidgetClockFace extends AppCompatImageView {

    /**
     * Starts with a 5px stroke from the constructor, but onMeasure replaces it with 2 * unit.
     */
    private final Paint clockOutline = new Paint();

    private final Paint minuteHand;

    private final Paint hourHand;

    private final Paint clockTicks;
    private int hours;
    private int minutes;
    private float unit;
    private float width;
    private float height;
    private RectF rectF;

    /**
     * Raw milliseconds are kept as given; only the hours and minutes derived from them are drawn.
     */
    long milliSinceMidnight;

    public WidgetClockFace(final Context context) {
        this(context, null);
    }

    public WidgetClockFace(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        // set up the painters for each component
        clockOutline.setAntiAlias(true);
        clockOutline.setStrokeWidth(5f);
        clockOutline.setStyle(Paint.Style.STROKE);

        minuteHand = new Paint();
        minuteHand.setAntiAlias(true);
        minuteHand.setStyle(Paint.Style.STROKE);

        hourHand = new Paint();
        hourHand.setAntiAlias(true);
        hourHand.setStyle(Paint.Style.STROKE);

        clockTicks = new Paint();
        clockTicks.setAntiAlias(true);
        clockTicks.setStyle(Paint.Style.STROKE);

        rectF = new RectF();

        if (this.isInEditMode()) {
            // In the layout editor preview, a fixed sample time is shown.
            this.setTimeSinceMidnight(DateUtil.getTimeSinceMidnight(3, 35, 0));
        }

        // Gives all four paints the same default colour and invalidates.
        this.setForegroundColor(Color.BLACK);
    }

    public void setSizeDp(int dips) {
        // The value is converted through AndroidLayoutUtil and used as both width and height, so
        // the view is square. The LinearLayout.LayoutParams centre gravity only takes effect under
        // a LinearLayout parent.
        dips = AndroidLayoutUtil.toDips(getContext(), dips);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dips, dips);
        ll.gravity = Gravity.CENTER;
        this.setLayoutParams(ll);
    }

    public void setSizeSp(int dips) {
        // Same as setSizeDp, but converted with toSps; the parameter holds an sp value despite its
        // name.
        dips = AndroidLayoutUtil.toSps(getContext(), dips);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dips, dips);
        ll.gravity = Gravity.CENTER;
        this.setLayoutParams(ll);
    }

    public void setForegroundColor(int color) {
        clockOutline.setColor(color);
        minuteHand.setColor(color);
        hourHand.setColor(color);
        clockTicks.setColor(color);
        invalidate();
    }

    public void setTimeSinceMidnight(long milliSinceMidnight) {
        this.milliSinceMidnight = milliSinceMidnight;
        // Example: 12,900,000 ms / 60,000 = 215 minutes, and 215 % 60 = 35; 12,900,000 / 3,600,000
        // = 3 hours by integer division, and 3 % 24 = 3. Times past a day wrap through % 24, while
        // negative input yields negative values because Java's % keeps the sign.
        minutes = (int) ((milliSinceMidnight / (1000 * 60)) % 60);
        hours = (int) ((milliSinceMidnight / (1000 * 60 * 60)) % 24);
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Unit is one fiftieth of the width, clamped to at least 1px. For width 200: unit 4,
        // minute stroke 4, hour stroke 6, outline 8, ticks 4. For width 30, 0.6 is raised to 1.
        unit = width / 50;

        unit = unit < 1 ? 1 : unit;
        minuteHand.setStrokeWidth(unit);
        hourHand.setStrokeWidth(unit * 3 / 2f);
        clockOutline.setStrokeWidth(2 * unit);
        clockTicks.setStrokeWidth(unit);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the width makes the rounded rect a circle when the view is
        // square. The inset of unit keeps the outline stroke, 2 * unit wide and centred on the
        // edge, inside the view.
        float round = width / 2;
        rectF.set(unit, unit, width - unit, height - unit);
        canvas.drawRoundRect(this.rectF, round, round, clockOutline);

        // Ticks run from 85% of the half-width to 3px short of it; for width 200, that is from 85
        // to 97.
        final float tickStartRadius = width / 2 * .85f;
        final float ohTickStartRadius = width / 2 * 1f - 3;
        float cx = width / 2;
        float cy = height / 2;

        // Angles 0, 30, …, 330 give twelve ticks.
        for (int i = 0; i < 360; i += 30) {
            drawRadial(canvas, cx, cy, tickStartRadius, ohTickStartRadius, i, clockTicks);
        }

        // Reuses rectF for a ring 2 * unit across, drawn at the centre where the hands meet.
        rectF.set(cx - unit, cy - unit, cx + unit, cy + unit);
        canvas.drawRoundRect(this.rectF, round, round, clockOutline);

        // 12 * 30 = 360 degrees so convert hours to degrees, then add minutes
        // 90 is to adjust for starting at 3 oclock like 0 degrees ...
        // hours goes first, then minutes
        drawRadial(canvas, cx, cy, 0, ohTickStartRadius * .6f, hours * 30 + minutes / 2 - 90, hourHand);
        // For 3:35 the hour angle is 3*30 + 35/2 - 90 = 90 + 17 - 90 = 17°, because integer
        // division drops the half degree. The minute angle is 35*6 - 90 = 120°. The hour hand
        // reaches 0.6 and the minute hand 0.8 of the outer tick radius.
        drawRadial(canvas, cx, cy, 0, ohTickStartRadius * .8f, minutes * 6 - 90, minuteHand);
    }

    /**
     * cx and cy = center x and y coordinates
     * Radial start and end - the length of the radial
     * pDegrees the angle in degrees
     */
    private void drawRadial(final Canvas canvas, final float cx, final float cy, final float rStart, final float rEnd, final int pDegrees, final Paint clockStrokePaint) {
        // Each end point is (cx + r·cos θ, cy + r·sin θ); with y growing downward, larger angles
        // turn clockwise. An rStart of 0 starts the line at the centre.
        final double radians = Math.toRadians(pDegrees);

        final float cosval = (float) Math.cos(radians);
        final float sinvalue = (float) Math.sin(radians);

        final float sx = cx + (rStart * cosval);
        final float sy = cy + (rStart * sinvalue);
        final float ex = cx + (rEnd * cosval);
        final float ey = cy + (rEnd * sinvalue);

        canvas.drawLine(sx, sy, ex, ey, clockStrokePaint);
    }
}
