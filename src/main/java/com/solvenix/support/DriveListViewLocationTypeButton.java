/*
 * Draws a location pin bitmap centred in the view, with optional vertical connector lines from the
 * top edge down to the pin and from the pin down to the bottom edge. Each connector setter picks
 * the pin drawable again from the two flags. It loads the drawable through
 * AndroidLayoutUtil.createBitMapFromSvg and caches its size. onDraw uses that size to place both
 * the lines and the bitmap.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.log.Syslog;
import com.solvenix.milesfortax.R;

public class DriveListViewLocationTypeButton extends AppCompatImageView {
    private boolean inboundConnector = false, outboundConnector = false;
    private final Paint paint = new Paint();
    /**
     * These default to 48 only until an icon loads. icon stays null until setLocationIcon or a
     * connector setter runs, and onDraw draws it without a null check, so one of them must be
     * called before the first draw.
     */
    private int iconHeight = 48, iconWidth = 48;
    private Bitmap icon;
    private int connectorColor;
    private int width;
    private int height;
    private final Context context;

    public DriveListViewLocationTypeButton(Context context) {
        this(context,null);
    }

    public DriveListViewLocationTypeButton(Context context, AttributeSet res) {
        super(context, res);
        this.context = context;
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        // This FILL_AND_STROKE replaces the STROKE set just above; the stroke width below is the
        // thickness of the connector lines.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(AndroidLayoutUtil.toDips(context, 2));
        setConnectorColor(Color.LTGRAY);
        if (isInEditMode()) {
            setInboundConnector(true);
            setOutboundConnector(true);
        }
    }

    public void setLocationIcon(int id) {
        icon = AndroidLayoutUtil.createBitMapFromSvg(context, id);
        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();
    }

    public void setInboundConnector(boolean connectorIn) {
        this.inboundConnector = connectorIn;
        chooseConnectorIcon();
    }

    public void setOutboundConnector(boolean connectorOut) {
        this.outboundConnector = connectorOut;
        chooseConnectorIcon();
    }

    /**
     * Both connectors give the white pin, inbound only gives the red one, and outbound only or
     * neither gives the green one.
     */
    private void chooseConnectorIcon() {
        if (inboundConnector && outboundConnector) {
            setLocationIcon(R.drawable.ic_location_on_white_24dp);
        } else if (inboundConnector && !outboundConnector) {
            setLocationIcon(R.drawable.ic_location_on_red_24dp);
        } else {
            setLocationIcon(R.drawable.ic_location_on_green_24dp);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width < 10) {
            // measured size may not be settled yet; fall back to the laid-out size
            int newWidth = getWidth();
            Syslog.d("width=" + width + "height=" + height + " was not settle updating to " + newWidth);
            width = newWidth;
            height = getHeight();
        }
        paint.setColor(connectorColor);
        float  mCenterX = this.width / 2f;
        if (inboundConnector) {
            // The lines reach 5 px into the pin's box. With height 100 and icon height 48 the pin
            // spans 26 to 74, so the inbound line ends at 31 and the outbound line starts at 69.
            // The bitmap is drawn afterwards and covers the overlap.
            float icony0 = (this.height - iconHeight + 10) / 2f;
            canvas.drawLine(mCenterX, 0, mCenterX, icony0, paint);
        }
        if (outboundConnector) {
            float iconYStart = (iconHeight + this.height - 10) / 2f;
            canvas.drawLine(mCenterX, iconYStart, mCenterX, this.height, paint);
        }

        float left = (this.width - iconWidth) / 2f;
        float top = (this.height - iconHeight) / 2f;
        // The bitmap shares the connector paint, so the alpha of connectorColor also applies to
        // the pin.
        canvas.drawBitmap(icon, left, top, paint);
    }

    /**
     * No invalidate here; the new colour shows on the next draw.
     */
    public void setConnectorColor(int connectorColor) {
        this.connectorColor = connectorColor;
    }

    /**
     * Takes a dp value and converts it, as the constructor does for its default of 2.
     */
    public void setConnectorWidth(int connectorWidth) {
        paint.setStrokeWidth(AndroidLayoutUtil.toDips(getContext(), connectorWidth));
    }
}
