/*
 * Draws a circular button itself in onDraw: a filled disc, a border ring on the same oval, an
 * optional centred bitmap and optional centred text, all switching to gray tones when disabled.
 * Sizes given in dp or sp are converted through AndroidLayoutUtil when they are set, and each
 * colour, text and text-size setter invalidates so the next draw picks up the change. onMeasure
 * caches the measured width and height that onDraw lays out against. The image bitmap is rendered
 * once in checkToAllocateBitMap and needs both an image resource and a button size;
 * setImageResource and setButtonSizeDp each retry it, so they can be called in either order.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round button drawn on a canvas, with an optional image and text inside the border.
 */
class AppCompatRoundButton extends AppCompatImageView implements AttrNamespace {

    private final RectF outerOval = new RectF();
    /**
     * Shared by the fill, the ring and the text, and reset to the needed style and colour at each
     * step of onDraw.
     */
    private final Paint paint = new Paint();
    private int borderColor = Color.RED;
    private int fillColor = Color.LTGRAY;
    private int textColor;
    private int width;
    private int height;
    private final Rect textBounds = new Rect();
    private AppCompatImageView image;
    private int imageSize;
    private Bitmap bitmap;
    private int borderWidth;
    private float canvasTextSize;
    private String text;
    /**
     * Mirrors the state passed to setEnabled so that onDraw can choose the gray colours.
     */
    boolean enabled = true;

    public AppCompatRoundButton(Context context) {
        super(context);
        this.paint.setAntiAlias(true);

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.setCanvasTextSize(18);
        // Overrides the red initial value of borderColor.
        this.setBorderColor(Color.GREEN);
        this.setFillColor(Color.LTGRAY);
        this.setTextColor(Color.BLACK);
        this.setMinSize(30);
        this.setBorderWidth(2);
    }

    public void setMinSize(int minSizeDips) {
        int size = AndroidLayoutUtil.toDips(this.getContext(), minSizeDips);
        this.setMinimumHeight(size);
        this.setMinimumWidth(size);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.invalidate();
    }

    public void setText(String text) {
        this.text = text;
        this.invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        this.invalidate();
    }

    public void setCanvasTextSize(int canvasTextSizeInSp) {
        this.canvasTextSize = AndroidLayoutUtil.toFloatSps(this.getContext(), canvasTextSizeInSp);
        this.invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        this.image = new AppCompatImageView(this.getContext());
        image.setImageResource(resId);
        this.invalidate();
        this.checkToAllocateBitMap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached for onDraw, which places the oval, bitmap and text from these two values.
        height = this.getMeasuredHeight();
        width = this.getMeasuredWidth();
    }

    private void checkToAllocateBitMap() {
        if (this.image != null && this.imageSize > 0) {
            Drawable drawable = this.image.getDrawable();
            int size = this.imageSize;
            // The bitmap is 70% of the button size, so 100 px gives a 70 x 70 bitmap, and the
            // drawable is stretched to fill it.
            this.bitmap = Bitmap.createBitmap((int) (size * .7f), (int) (size * .7f), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    	this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setStrokeWidth(this.borderWidth);
        this.paint.setColor(this.enabled ? this.fillColor: Color.DKGRAY);
        // Example: a width of 100 and a borderWidth of 2 give an oval running from 2 to 96
        // horizontally.
        this.outerOval.set(this.borderWidth, this.borderWidth, this.width - this.borderWidth*2, this.height - this.borderWidth*2);
        canvas.drawArc(this.outerOval, 0, 360, true, this.paint);

        this.paint.setColor(this.enabled ? this.borderColor: Color.GRAY);
        this.paint.setStyle(Paint.Style.STROKE);
        // Stroke only, drawn over the disc so that the border sits on its edge.
        canvas.drawArc(this.outerOval, 0, 360, false, this.paint);

        if (this.bitmap != null) {
            // The 15% offset minus half the border centres the 70% bitmap; a width of 100 and a
            // border of 2 put its left edge at 14.
            canvas.drawBitmap(bitmap, this.width * .15f - this.borderWidth / 2f, this.height * .15f - this.borderWidth / 2f, this.paint);

        }
        if (this.text != null && !this.text.isEmpty()) {
            this.paint.setStrokeWidth(0);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setColor(this.enabled ? this.textColor : Color.DKGRAY);
            // setFlags replaces all paint flags, leaving anti-aliasing as the only one set.
            this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.paint.setTextAlign(Paint.Align.LEFT);
            this.paint.setTextSize(this.canvasTextSize);
            int textWidth = (int) this.paint.measureText(this.text);
            this.paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
            int textHeight = textBounds.height();
            int remHorizontalSpace = this.width - textWidth;
            // Vertical centre from the height of the text bounds, shifted by the border; a height
            // of 100, a text height of 20 and a border of 2 give 59.
            float textY = (this.height +  textHeight - this.borderWidth) / 2f;
            float fixY = textY - textHeight - textBounds.bottom;  
            // fixY + textHeight cancels down to textY - textBounds.bottom, so with a bottom of 4
            // the example baseline is 55. The x start is half the space left after the text and
            // the border, for example (100 - 40 - 2) / 2 = 29.
            canvas.drawText(this.text, (remHorizontalSpace - this.borderWidth)/2f, fixY + textHeight, this.paint);
        }
    }

	public void setButtonSizeDp(int sizeInDp) {
		// By default the button is centred vertically within a LinearLayout parent.
		setButtonSizeDp(sizeInDp, Gravity.CENTER_VERTICAL);
	}

    public void setButtonSizeDp(int sizeInDp, int gravity) {
        this.imageSize = AndroidLayoutUtil.toDips(this.getContext(),sizeInDp);
        // Square layout params of the converted size replace any existing ones; the gravity field
        // only has meaning to a LinearLayout parent.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(this.imageSize, this.imageSize);
        linearParams.gravity = gravity;
        this.setLayoutParams(linearParams);
        this.checkToAllocateBitMap();
        this.invalidate();
    }

    public void setInnerFillColor(int colorInt) {
        this.fillColor = colorInt;
        this.invalidate();
    }

    public void setAttrFromXml(AttributeSet attrs) {
        if (attrs != null) {
            int xmlSize = attrs.getAttributeIntValue(AttrNamespace.NAMESPACE_CUSTOM, AttrNamespace.ATTR_BUTTON_SIZE, 0);
            // XML sizes outside 1 to 149 dp are ignored, and the current layout is kept.
            if (xmlSize > 0 && xmlSize < 150) {
                setButtonSizeDp(xmlSize);
            }
        }
    }

    public void setBorderWidth(int borderDipWidth) {
        // No invalidate here; the new width shows on the next draw.
        this.borderWidth = AndroidLayoutUtil.toDips(getContext(), borderDipWidth);
    }
}
