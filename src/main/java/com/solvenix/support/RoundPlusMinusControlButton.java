/*
 * Draws a round outlined button with a horizontal arm and, in the plus form, a vertical arm
 * through its centre. Its size comes from setSizeDips plus padding. A single shared paint carries
 * the colour, stroke and alpha through every draw pass. Pressed and enabled changes trigger a
 * redraw, so the shading follows touches.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Round button with a plus or a minus sign, drawn in the foreground colour.
 */
public class RoundPlusMinusControlButton extends View {

    private final boolean plus;
    private final Paint paint = new Paint();
    private int sizePx;

    public RoundPlusMinusControlButton(Context context, boolean plus) {
        super(context);
        this.plus = plus;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 2 dips wide; onDraw subtracts the whole width from the radius, so the
        // outline stays inside the content area.
        paint.setStrokeWidth(AndroidLayoutUtil.toDips(context, 2));
        paint.setColor(Color.BLACK);
        setClickable(true);
        setSizeDips(24);
    }

    public void setForegroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setSizeDips(int sizeDips) {
        sizePx = AndroidLayoutUtil.toDips(getContext(), sizeDips);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps to an exact or at-most limit from the parent, and otherwise asks for
        // the icon size plus padding; e.g. with sizePx 48 and padding 4 on each side it asks for
        // 56 px on each axis.
        setMeasuredDimension(resolveSize(sizePx + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(sizePx + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        // The radius uses the smaller content side; e.g. a 48 by 40 area with a 4 px stroke gives
        // 40 / 2 - 4 = 16. A view too small for any radius draws nothing.
        float radius = Math.min(w, h) / 2 - paint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        // A disabled button is drawn faded; a pressed one has its circle shaded.
        paint.setAlpha(isEnabled() ? 255 : 128);
        canvas.drawCircle(cx, cy, radius, paint);
        // The fill pass changes the style and alpha of the shared paint, so both are set back to
        // stroke and full opacity before the sign is drawn.
        if (isPressed()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(64);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(255);
        }
        // Each arm reaches half the radius either side of the centre, so the sign spans one radius
        // in all.
        float arm = radius / 2;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
        if (plus) {
            canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        // onDraw reads the pressed and enabled states only when it runs, so each state change must
        // invalidate for the shading to show.
        super.drawableStateChanged();
        invalidate();
    }
}
