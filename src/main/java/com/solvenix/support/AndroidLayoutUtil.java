/*
 * Static helpers for building Android views in code. They read attribute values from XML attribute
 * sets, convert sp and dp values to pixels, apply padding and text sizes, draw drawable resources
 * into bitmaps or tinted drawables, and create preconfigured text and edit views. The unit
 * conversions return MATCH_PARENT and WRAP_CONTENT unchanged, so layout sizes can go through them
 * safely. The drawable helpers load the resource through a throwaway AppCompatImageView and draw
 * it onto an ARGB_8888 canvas.
 */
package com.solvenix.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;

@SuppressWarnings("unused")
public class AndroidLayoutUtil implements AttrNamespace {

    /**
     * These aliases let the conversions recognize the layout constants -1 and -2 and pass them
     * through.
     */
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Tries the attribute with no namespace, then the Android namespace, then the app's auto
     * namespace; the first non-null value wins, and null is returned when attrs is null or nothing
     * matches. Resource references come back as their raw "@" text.
     */
    public static String getStringResourceValue(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        String result = attrs.getAttributeValue(null, name);
        if (result != null) {
            return result;
        }
        result = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", name);
        if (result != null) {
            return result;
        }
        result = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", name);
        return result;
    }

    /**
     * A value starting with "@" is resolved through its resource id to the referenced string; any
     * other value, or an unresolvable reference, is returned as read. attrs must not be null here.
     */
    public static String getStringResourceValue(Context context, AttributeSet attrs, String namespace, String name) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value != null && value.startsWith("@")) {
            int id = attrs.getAttributeResourceValue(namespace, name, -1);
            if (id != -1)
                return context.getResources().getString(id);
        }
        return value;
    }

    /**
     * Scales by display density and the user's font scale and truncates to int.
     */
    public static int toSps(Context context, int sp) {
        if (sp == MATCH_PARENT || sp == WRAP_CONTENT)
            return sp;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float toFloatSps(Context context, int sp) {
        if (sp == MATCH_PARENT || sp == WRAP_CONTENT)
            return sp;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Truncates toward zero: 5 dp at density 2.0 gives 10 px, at density 1.5 gives 7 px. An input
     * of -1 or -2 is returned unchanged.
     */
    public static int toDips(Context context, int dips) {
        if (dips == MATCH_PARENT || dips == WRAP_CONTENT)
            return dips;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /**
     * Float version without truncation; -1 and -2 still pass through.
     */
    public static float toFloatDips(Context context, float dips) {
        if (dips == MATCH_PARENT || dips == WRAP_CONTENT)
            return dips;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /**
     * COMPLEX_UNIT_PX applies no scaling, so the result equals the input.
     */
    public static int toPx(Context context, int px) {
        if (px == MATCH_PARENT || px == WRAP_CONTENT)
            return px;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, context.getResources().getDisplayMetrics());
    }

    /**
     * getDimension already returns pixels, so the size is set in PX units to avoid scaling it a
     * second time.
     */
    public static void setTextSizeFromDimension(TextView textView, int dimension) {
        Resources resources = textView.getContext().getResources();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimension));
    }

    /**
     * Compares the straight-line distance with the threshold in pixels, strictly greater: dx 6 and
     * dy 8 give 10 px, which against 5 dp at density 2.0 (10 px) returns false.
     */
    public static boolean distanceMoved(Context context, float dx, float dy, int thresholdDip) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist > toDips(context, thresholdDip)) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same dp value, converted to pixels, to all four sides.
     */
    public static void setPaddingDips(View view, int dip) {
        int pixels = toDips(view.getContext(), dip);
        view.setPadding(pixels, pixels, pixels, pixels);
    }

    public static void setPaddingDips(View view, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        view.setPadding(toDips(context, left),toDips(context, top), toDips(context, right), toDips(context, bottom));
    }

    /**
     * The bitmap takes the drawable's intrinsic size, so the resource needs a positive intrinsic
     * width and height for createBitmap to succeed.
     */
    public static Bitmap createBitMapFromSvg(Context context, int resourceId) {
        AppCompatImageView iv = new AppCompatImageView(context);
        iv.setImageResource(resourceId);
        Drawable drawable = iv.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Same as the untinted version, with the tint set as the image view's color filter before the
     * drawable is taken.
     */
    public static Bitmap createBitMapFromSvg(Context context, int resourceId, int tintColor) {
        AppCompatImageView iv = new AppCompatImageView(context);
        iv.setImageResource(resourceId);
        iv.setColorFilter(tintColor);
        Drawable drawable = iv.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws at the requested pixel size, stretching the drawable to fill width by height.
     */
    public static Bitmap createBitMapFromSvg(Context context, int resourceId, int width, int height, int tintColor) {
        AppCompatImageView iv = new AppCompatImageView(context);
        iv.setImageResource(resourceId);
        iv.setColorFilter(tintColor);
        Drawable drawable = iv.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the drawable with the tint set on the image view, without drawing it to a bitmap.
     */
    public static Drawable createDrawableFromSvg(Context context, int resourceId,int tintColor) {
        AppCompatImageView iv = new AppCompatImageView(context);
        iv.setImageResource(resourceId);
        iv.setColorFilter(tintColor);
        return iv.getDrawable();
    }

    public static void setLeftButtonIconFromSvg(Button button, int resourceId, int color) {
        // Any failure is logged through Syslog, and the button keeps its current drawables.
        try {
            AppCompatImageView iv = new AppCompatImageView(button.getContext());
            iv.setImageResource(resourceId);
            iv.setColorFilter(color);
            // The icon goes into the left-hand slot of the button.
            button.setCompoundDrawablesWithIntrinsicBounds(iv.getDrawable(), null, null, null);
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    /**
     * Text size comes from a dimension resource and is set in pixels.
     */
    public static AppCompatTextView createLabel(Context context, int sizeResource, String text) {
        AppCompatTextView textView = new MyAppTextView(context);
        textView.setText(text);
        Resources resources = context.getResources();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(sizeResource));
        return textView;
    }

    /**
     * Starts with the theme's enabled text color on a transparent background; when attrs is given,
     * the text size, text color and hint are copied from it. The hint is null when the attribute
     * is absent.
     */
    public static AppCompatEditText createAppCompatEditText(Context context, AttributeSet attrs) {
        AppCompatEditText result = new AppCompatEditText(context) ;
        result.setTextColor(ColorThemes.regularEnabledTextColor);
        result.setBackgroundColor(Color.TRANSPARENT);
        AppCompatEditText referenceEdit = null;
        if (attrs != null) {
            // This view is built from attrs only to copy its text size and color; the hint string
            // is resolved from the android namespace.
            referenceEdit = new AppCompatEditText(context, attrs);
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, referenceEdit.getTextSize());
            result.setTextColor(referenceEdit.getCurrentTextColor());
            String hint = getStringResourceValue(context, attrs, "http://schemas.android.com/apk/res/android", "hint");
            result.setHint(hint);
        }
        return result;
    }

    /**
     * Like createAppCompatEditText, but keeps the default background and copies only text color
     * and hint, not text size.
     */
    public static AppCompatEditText createNormalAppCompatEditText(Context context, AttributeSet attrs) {
        AppCompatEditText result = new AppCompatEditText(context);
        result.setTextColor(ColorThemes.regularEnabledTextColor);
        AppCompatEditText referenceEdit = null;
        if (attrs != null) {
            referenceEdit = new AppCompatEditText(context, attrs);
            result.setTextColor(referenceEdit.getCurrentTextColor());
            String hint = getStringResourceValue(context, attrs, "http://schemas.android.com/apk/res/android", "hint");
            result.setHint(hint);
        }
        return result;
    }


    /**
     * Copies only the text size from attrs; text, color and other attributes are not copied.
     */
    public static AppCompatTextView createAppCompatTextView(Context context, AttributeSet attrs) {
        AppCompatTextView result = new MyAppTextView(context);
        result.setBackgroundColor(Color.TRANSPARENT);
        AppCompatTextView referenceEdit = null;
        if (attrs != null) {
            referenceEdit = new AppCompatTextView(context, attrs);
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, referenceEdit.getTextSize());
        }
        return result;
    }

    /**
     * Draws the location icon into a 30 dp square bitmap, tinted with the given color.
     */
    public static Bitmap getLocationIcon(Context context, int color) {
        int width = toDips(context, 30);
        int height = width;
        AppCompatImageView iv = new AppCompatImageView(context);
        iv.setImageResource(R.drawable.ic_location_on_green_24dp);
        iv.setColorFilter(color);
        Drawable drawable = iv.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Width and height are in dp; MATCH_PARENT and WRAP_CONTENT pass through toDips unchanged.
     */
    public static View createLinearSpacer(Context context, int width, int height) {
        View result = new View(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(toDips(context, width), toDips(context, height)));
        return result;
    }

    /**
     * On API 17 and later, uses View.generateViewId; on earlier versions, falls back to a random
     * int in the range 1223 to about 10001223.
     */
    public static int getRandomViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        int viewId = (int)(Math.random() * 10000000 + 1223);
        return viewId;
    }

    /**
     * If scaling throws, the error is logged and the input bitmap is returned unchanged.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        } catch (Exception ex) {
            Syslog.e(ex);
        }
        return bitmap;
    }
}
