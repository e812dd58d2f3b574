/*
 * Builds ripple backgrounds for touch feedback and runs height animations that open a view from 1
 * px to its measured height or close it to 0 and hide it. Both animations set the view's layout
 * height on every frame and request a layout. On the last frame each puts back the height its
 * layout parameters had before, so a wrap-content view is not left at a fixed pixel size. When no
 * duration is given, start derives it from the height in dp.
 */
package com.solvenix.mileagetracker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Touch feedback backgrounds and the height animations that open and close list sections.
 */
public class ContentViewAnimator {

    private ContentViewAnimator() {
    }

    /**
     * Ripple in light grey over a transparent background.
     */
    public static Drawable getAdaptiveRippleDrawable() {
        return getAdaptiveRippleDrawable(Color.WHITE, Color.LTGRAY);
    }

    /**
     * The background stays transparent; normalColor only bounds the ripple, which is drawn in
     * pressedColor.
     */
    public static Drawable getAdaptiveRippleDrawable(int normalColor, int pressedColor) {
        ShapeDrawable mask = new ShapeDrawable(new RectShape());
        mask.getPaint().setColor(normalColor);
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), null, mask);
    }

    /**
     * Shows the view and grows it from nothing to its full height, taking 1 ms per dp.
     */
    public static void expand(View v, Animation.AnimationListener listener) {
        expand(v, -1, listener);
    }

    public static void expand(final View v, int durationMs, Animation.AnimationListener listener) {
        // Measuring at the parent's exact width lets wrapped content report the height it will
        // really take; a parent not yet laid out has width 0, and the width is then left
        // unspecified.
        int parentWidth = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
        v.measure(parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        // Kept so the last frame can put back the original value, for example WRAP_CONTENT,
        // instead of the pixel height reached.
        final int layoutHeight = v.getLayoutParams().height;
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: targetHeight 300 px at interpolatedTime 0.5 gives 150; at 0.001 it
                // would give 0, which max lifts to 1.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? layoutHeight
                        : Math.max(1, (int) (targetHeight * interpolatedTime));
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        start(v, a, durationMs, targetHeight, listener);
    }

    /**
     * Shrinks the view to nothing and then hides it (GONE), taking 1 ms per dp; the listener's
     * onAnimationEnd follows.
     */
    public static void collapse(View v, Animation.AnimationListener listener) {
        collapse(v, -1, listener);
    }

    public static void collapse(final View v, int durationMs, Animation.AnimationListener listener) {
        // The height from the last measure pass; a view never measured gives 0 and so, with a
        // derived duration, a zero-length animation.
        final int initialHeight = v.getMeasuredHeight();
        final int layoutHeight = v.getLayoutParams().height;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = layoutHeight;
                } else {
                    // Example: initialHeight 200 at interpolatedTime 0.25 gives 150, and the
                    // height nears 0 just before the final frame hides the view.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        start(v, a, durationMs, initialHeight, listener);
    }

    private static void start(View v, Animation a, int durationMs, int heightPx, Animation.AnimationListener listener) {
        if (durationMs < 0) {
            // Height in pixels divided by density is the height in dp: 300 px at density 2.0 gives
            // 150 ms.
            durationMs = (int) (heightPx / v.getContext().getResources().getDisplayMetrics().density);
        }
        a.setDuration(durationMs);
        if (listener != null) {
            a.setAnimationListener(listener);
        }
        v.startAnimation(a);
    }
}
