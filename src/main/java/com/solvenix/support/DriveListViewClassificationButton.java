/*
 * Paints a classification badge straight onto the canvas instead of using an image. It can draw
 * vertical connector lines above and below, a backing shape made of a half-view rectangle plus a
 * full oval, an outline of that shape, an inner circle with a border, and centred bold text.
 * Setters store colours and flags, and some of them call invalidate. onMeasure caches the size
 * that onDraw builds all of its geometry from. While the view is disabled, fills are drawn
 * transparent and connectors and text turn dark grey.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.mileagetracker.TripCategoryEnum;

public class DriveListViewClassificationButton extends AppCompatImageView implements
        AttrNamespace {
    /**
     * Minimum side length; the constructor passes it through AndroidLayoutUtil.toDips and applies
     * the result to both minimum height and minimum width.
     */
    private static final int MIN_HEIGHT_WIDTH = 30;
    private static int DISABLED_COLOR = Color.LTGRAY;
    private final RectF butt = new RectF(), innerOval = new RectF(), outerOval = new RectF();
    private final Rect textBounds = new Rect();
    /**
     * Colour of the rectangle-plus-oval layer behind the inner circle. The constructor resets it
     * to 0, which equals Color.TRANSPARENT, so that layer is skipped until a colour is set.
     */
    private int buttFillColor = Color.GREEN;
    private int innerFillColor = Color.YELLOW;
    /**
     * width and height default to 100 until onMeasure stores the measured size, and every shape in
     * onDraw is computed from them rather than from getWidth or getHeight. connectorWidth starts
     * at 0, which turns the connector lines off.
     */
    private int width = 100, height = 100, connectorWidth;
    private final Paint paint = new Paint();
    private String text = "?";
    private boolean drawRoundBorder = true;
    private float canvasTextSize;
    private int texColor = Color.BLACK;
    private boolean buttonButtOnLeft = false;
    private int roundBorderColor;
    private int roundBorderWidth = 3;
    /**
     * Both default to 0 (transparent), and onDraw skips any connector whose colour is transparent.
     */
    private int inboundConnectorColor, outboundConnectorColor;
    private TripCategoryEnum category;
    private boolean showButtonBevel = true;
    private boolean drawButt;
    private int buttonFillColor;

    public DriveListViewClassificationButton(Context context) {
        this(context, null);
    }

    public DriveListViewClassificationButton(Context context, AttributeSet res) {
        super(context, res);
        setBackground(null);
        setPadding(0, 0, 0, 0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setButtFillColor(0);
        int dp = AndroidLayoutUtil.toDips(context, MIN_HEIGHT_WIDTH);
        setMinimumHeight(dp);
        setMinimumWidth(dp);
        canvasTextSize = AndroidLayoutUtil.toFloatSps(context, 14);
        if (res != null) {
            // Reads the boolean leftEnd attribute from the app namespace; it decides which half of
            // the view holds the butt rectangle.
            buttonButtOnLeft = res.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "leftEnd", false);
            // Layout previews get the outline and a grey inner circle, so the shape is visible
            // without data.
            if (isInEditMode()) {
                drawButt = true;
                setInnerFillColor(DISABLED_COLOR);
            }
        }
    }

    /**
     * Replaces whatever layout params the view had with a square LinearLayout size, converted
     * through toDips and centred vertically in its row.
     */
    public void setButtonSizeDp(int size) {
        int dp = AndroidLayoutUtil.toDips(getContext(), size);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(dp, dp);
        l.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(l);
    }

    public void setCanvasTextSize(int sizeSp) {
        canvasTextSize = AndroidLayoutUtil.toFloatSps(getContext(), sizeSp);
    }

    public void setButtonButtOnLeft(boolean buttonButtOnLeft) {
        this.buttonButtOnLeft = buttonButtOnLeft;
    }

    /**
     * Does not call the superclass, so the view's real background stays null; the colour goes to
     * the butt fill exactly as in setButtFillColor.
     */
    @Override
    public void setBackgroundColor(int buttFillColor) {
        this.buttFillColor = buttFillColor;
        invalidate();
    }

    public void setButtFillColor(int buttFillColor) {
        this.buttFillColor = buttFillColor;
        invalidate();
    }

    public void setInnerFillColor(int innerFillColor) {
        this.innerFillColor = innerFillColor;
        invalidate();
    }

    public void setDrawButt(boolean b) {
        this.drawButt = b;
        invalidate();
    }

    /**
     * Caches the measured size for onDraw; before the first measure, onDraw works with the 100 by
     * 100 defaults.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
    }

    public void setShowButtonBevel(boolean showButtonBevel) {
        this.showButtonBevel = showButtonBevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean enabled = isEnabled();
        // A measured height of zero leaves nothing to draw.
        if (height == 0) {
            return;
        }
        float mCenterX = width / 2f;
        float mCenterY = height / 2f;

        float innerPadding;
        int minSide;
        // The bevel pad is an eighth of the shorter side. Example: 120 wide, 80 high, bevel on
        // gives pad 10, minSide 80 and r = 30, so the inner circle box is l 30, t 10, ri 90, b 70.
        if (width < height) {
            innerPadding = showButtonBevel ? width / 8f : 0;
            minSide = width;
        } else {
            innerPadding = showButtonBevel ? height / 8f : 0;
            minSide = height;
        }

        float r = (minSide / 2f) - innerPadding;
        float t = mCenterY - r;
        float l = mCenterX - r;
        float b = mCenterY + r;
        float ri = mCenterX + r;
        // draw line up to top of shape...

        if (connectorWidth > 0) {
            // One Paint object is reused for every layer, so each step sets the style, width and
            // colour it needs; anything a step does not set carries over from the step before.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(connectorWidth);
            if (inboundConnectorColor != Color.TRANSPARENT) {
                paint.setColor(enabled ? inboundConnectorColor : Color.DKGRAY);
                // The inbound line runs from the top edge to the circle top minus the border
                // width. With t 10 and border 3 it stops at y 7, just short of the border stroke.
                canvas.drawLine(mCenterX, 0, mCenterX, t - roundBorderWidth, paint);
            }

            if (outboundConnectorColor != Color.TRANSPARENT) {
                paint.setColor(enabled ? outboundConnectorColor : Color.DKGRAY);
                canvas.drawLine(mCenterX, b + roundBorderWidth, mCenterX, height, paint);
            }
        }

        if (buttFillColor != Color.TRANSPARENT) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // The rectangle fills one half of the view and the oval below covers the whole view in
            // the same colour, giving a shape that is square on the butt side and round on the
            // other.
            if (buttonButtOnLeft) {
                butt.set(0, 0, width / 2f, height);
            } else {
                butt.set(width / 2f, 0, width, height);
            }

            paint.setColor(enabled ? buttFillColor : Color.TRANSPARENT);
            canvas.drawRect(butt, paint);
            // A non-transparent buttonFillColor replaces the paint colour for the oval only; the
            // rectangle above keeps buttFillColor.
            if (buttonFillColor != Color.TRANSPARENT) {
                paint.setColor(enabled ? buttonFillColor : Color.TRANSPARENT);
            }

            // The oval is inset 1.5 px at top and left and 2 px at right and bottom. outerOval is
            // set only here, so the outline step below reuses the last rectangle set, or an empty
            // one before any fill has run.
            outerOval.set(1.5f, 1.5f, width - 2, height - 2);
            canvas.drawArc(outerOval, 0, 360, true, paint);
        }

        // The outline uses whatever colour earlier steps left on the paint. With the butt on the
        // left, the arc starts at 270 degrees (top) and sweeps 180 clockwise through the right
        // side; otherwise it starts at 90 (bottom) and sweeps through the left side.
        if ((drawButt)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // edgeOffset is 3 + 1 = 4, so the bottom edge line is drawn 4 px above the view's
            // bottom.
            float edgeOffset = paint.getStrokeWidth() + 1;

            if (buttonButtOnLeft) {
                canvas.drawArc(outerOval, 270, 180, false, paint);
                canvas.drawLine(0, 0, width / 2f, 0, paint);
                canvas.drawLine(0, height - edgeOffset, width / 2f, height - edgeOffset, paint);
            } else {
                canvas.drawArc(outerOval, 90, 180, false, paint);
                canvas.drawLine(width / 2f, 0, width, 0, paint);
                canvas.drawLine(width / 2f, height - edgeOffset, width, height - edgeOffset, paint);
            }
        }

        innerOval.set(l, t, ri, b);

        // Only the alpha byte is tested. A colour such as 0x00FFFFFF is skipped together with its
        // border, while any colour with non-zero alpha is drawn.
        if ((innerFillColor & 0xFF000000) != 0) {
            paint.setStrokeWidth(roundBorderWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(enabled ? innerFillColor : Color.TRANSPARENT);
            canvas.drawArc(innerOval, 0f, 360f, false, paint);
            // The border reuses roundBorderWidth, set above, as its stroke width; when the view is
            // disabled it is drawn in DISABLED_COLOR instead of roundBorderColor.
            if (drawRoundBorder) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(enabled ? roundBorderColor : DISABLED_COLOR);
                canvas.drawArc(innerOval, 0f, 360f, false, paint);
            }
        }

        if (text != null && !text.isEmpty()) {
            // With FILL_AND_STROKE the glyphs are also stroked with the width left from the
            // earlier steps.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor( enabled ? texColor : Color.DKGRAY);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFakeBoldText(true);
            paint.setTextSize(canvasTextSize);
            // The width from measureText centres the text horizontally, and the height from
            // getTextBounds centres it vertically. The baseline works out to (height + textHeight)
            // / 2 - textBounds.bottom: for height 80 and bounds top -20, bottom 0, the baseline is
            // 50 and the glyphs span 30 to 50, centred on 40.
            int textWidth = (int) paint.measureText(text);

            paint.getTextBounds(text, 0, text.length(), textBounds);
            int textHeight = textBounds.height();

            float mTextMeasureX = (width - textWidth) / 2f;
            float mTextMeasureY = (height + textHeight) / 2f;

            float bottom = textBounds.bottom;
            float top = mTextMeasureY - textHeight - bottom;
            canvas.drawText(text, mTextMeasureX, top + textHeight, paint);
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * This and the setters below store the value without calling invalidate, so the change appears
     * on the next redraw triggered elsewhere.
     */
    public void setDrawRoundBorder(boolean drawRoundBorder) {
        this.drawRoundBorder = drawRoundBorder;
    }

    public void setTextColor(int texColor) {
        this.texColor = texColor;
    }

    /**
     * Stored for callers only; onDraw never reads the category.
     */
    public void setCategory(TripCategoryEnum category) {
        this.category = category;
    }

    public TripCategoryEnum getCategory() {
        return category;
    }

    public void setOutboundConnector(int outboundConnectorColor) {
        this.outboundConnectorColor = outboundConnectorColor;
    }

    public void setInboundConnector(int connectorColorIn) {
        this.inboundConnectorColor = connectorColorIn;
    }

    public void setConnectorWidth(int connectorWidth) {
        this.connectorWidth = connectorWidth;
    }

    public void setRoundBorderColor(int roundBorderColor) {
        this.roundBorderColor = roundBorderColor;
    }

    public int getRoundBorderColor() {
        return roundBorderColor;
    }

    public void setRoundBorderWidth(int roundBorderWidth) {
        this.roundBorderWidth = roundBorderWidth;
    }
}
