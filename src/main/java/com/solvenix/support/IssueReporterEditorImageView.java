/*
 * Lets the user mark up the image shown in this view with shapes and export the result as
 * compressed bytes. The shapes are outlined rectangles, opaque grey boxes, ellipses, lines,
 * arrows, freehand polylines, numbered note circles and two bitmap icon markers. Touches flow
 * through onTouchEvent: a press records its position and looks for a handle on the selected shape.
 * Movement past a 10dp threshold drags that handle, moves a shape or creates one for the active
 * tool, and a release without a drag goes to performClick to select, erase or place a tap-made
 * item. All shapes live in itemList, share the view's single Paint and are painted in list order
 * by onDraw, while modCount rises on each add, undo or erase and resets on clear.
 */
package com.solvenix.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.mileagetracker.data.FloatVector;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IssueReporterEditorImageView extends AppCompatImageView implements ButtonNames
{
    /**
     * Shapes in paint order: later entries are drawn over earlier ones, and hit tests walk the
     * list backwards so the topmost shape wins.
     */
    private List<DrawnShape> itemList = new ArrayList<>();

    /**
     * Active tool, one of the TOOL_ constants; it decides what a drag or tap creates and whether a
     * tap erases.
     */
    private int createItem = TOOL_RECTANGLE;

    public static final int TOOL_RECTANGLE = 1;
    public static final int TOOL_LINE = 2;
    public static final int TOOL_POLYLINE = 3;
    public static final int TOOL_TEXT_NOTE = 4;
    public static final int TOOL_ELLIPSE = 5;
    public static final int TOOL_IMAGE_ERASER = 6;
    public static final int TOOL_TEXT_RIGHT = 7;
    public static final int TOOL_TEXT_WRONG = 8;
    public static final int TOOL_TEXT_BLUR = 9;
    public static final int TOOL_ARROW_END = 10;
    public static final int TOOL_MOVE_ONLY = 11;

    /**
     * One Paint shared by every shape and control dot, so each draw routine must set the style,
     * color and stroke width it relies on before drawing.
     */
    private final Paint paint = new Paint();

    private int dp1;
    private int dp10;
    private int outLineWidth;
    /**
     * Half-width and half-height of a control dot square, both 3dp; the hit area in
     * controlDotContainsLocation adds dp10 on top of these.
     */
    private int cw;
    private int ch;
    /**
     * Position of the current press; hit tests and tap-placed items use this point, not the latest
     * move position.
     */
    private float xDown;
    private float yDown;
    /**
     * Position at the previous move event, used to turn each move into a translation delta for the
     * selected shape.
     */
    private float xLast;
    private float yLast;
    /**
     * Becomes true once the pointer has moved more than dp10 from the press point; it stays true
     * until the next press and blocks performClick.
     */
    private boolean dragged;
    /**
     * Selected shape; its control dots are drawn and a press on it can grab a handle or move it.
     */
    private DrawnShape currentItem;
    /**
     * Handle that receives ACTION_MOVE events while a shape is being resized, extended or first
     * sized after creation.
     */
    private ControlDot currentControlDot;
    private Bitmap checkMarkWrongRed;
    private Bitmap checkMarkRightGreen;
    private int modCount;
    private LockableScrollView scroller;
    /**
     * Set after the first scroller lookup so it is not repeated, even when no lockable scroller
     * was found.
     */
    private boolean checkedForLockable;
    /**
     * Armed by setCreateItem so that the first tap after choosing a tool places an item before any
     * hit test against existing shapes.
     */
    private boolean reversePerformClickActions;
    /**
     * Arrow head length in pixels, 8dp; the head's half-width passed to createArrowHead is half of
     * this.
     */
    private float arrowHeadSize;

    public IssueReporterEditorImageView(Context context)
    {
        this(context,null);
    }

    public IssueReporterEditorImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Default paint state: opaque red, 2dp stroke, antialiased.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(0xFFFF0000);
        paint.setStrokeWidth(AndroidLayoutUtil.toDips(getContext(),2));
        paint.setAntiAlias(true);

        dp1 = AndroidLayoutUtil.toDips(getContext(),1);

        // Control dots are 3dp on each side of their center, so a drawn dot is a 6dp square.
        int controlDotPad = 3;
        dp10 = AndroidLayoutUtil.toDips(getContext(),10);
        outLineWidth = AndroidLayoutUtil.toDips(getContext(),2);
        ch = AndroidLayoutUtil.toDips(getContext(),controlDotPad);
        cw = ch;

        // Both icon bitmaps are rasterized once here and shared by every IconMarker; the green one
        // also fixes the size of note circles.
        checkMarkWrongRed = createBitmapFromDrawable(R.drawable.ic_checkbox_wrong_red);
        checkMarkRightGreen = createBitmapFromDrawable(R.drawable.ic_checkbox_right_green);

        AndroidLayoutUtil.setPaddingDips(this, 10);

        arrowHeadSize = AndroidLayoutUtil.toFloatDips(context, 8.0F);
    }

    /**
     * Loads the resource through a throwaway image view to obtain a Drawable, then rasterizes it
     * at its intrinsic size.
     */
    private Bitmap createBitmapFromDrawable(int resourceId) {
        ImageView imageView = new AppCompatImageView(getContext());
        imageView.setImageResource(resourceId);
        Drawable drawable = imageView.getDrawable();
        return createBitmapFromDrawable(drawable, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
    }

    /**
     * Draws the drawable into a new ARGB_8888 bitmap of the given size by bounding it to the full
     * bitmap area.
     */
    private Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Finds an enclosing LockableScrollView, if any, so that scrolling can be switched off while
     * the user draws.
     */
    private void linkToScrollerIfAny() {
        scroller = LockableScrollView.getLockableScrollView(this);
        checkedForLockable = true;
    }

    /**
     * With more than two shapes, the clear runs only when the user confirms in an alert dialog;
     * with two or fewer it runs at once.
     */
    public void clearAll()
    {
        if (itemList.size() > 2) {
            Context context = getContext();
            if (context instanceof ContentViewActivity) {
                ContentViewActivity activity = (ContentViewActivity) context;
                activity.alert("Confirm Clear", "Confirm delete all image markups", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                       clearItemListAndInvalidate();
                    }
                }, new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

            }
        } else {
            clearItemListAndInvalidate();
        }
    }

    /**
     * Drops every shape and the selection and resets modCount to zero, so a caller comparing
     * counts sees the image as unchanged.
     */
    private void clearItemListAndInvalidate() {
        itemList.clear();
        currentItem = null;
        modCount = 0;
        invalidate();
    }

    /**
     * Deselects without deleting anything; since onDraw paints handles only for the selected
     * shape, this keeps them out of a later capture.
     */
    public void clearControlDots() {
        currentItem = null;
        currentControlDot = null;
        invalidate();
    }

    public int getModCount() {
        return modCount;
    }

    public boolean hasDrawnElements() {
        return !itemList.isEmpty();
    }

    public int elementCount() {
        return itemList.size();
    }

    /**
     * Removes the most recently added shape, whatever its type, and deselects; nothing happens on
     * an empty list.
     */
    public void undoEdit() {
        if (!itemList.isEmpty()) {
            itemList.remove(itemList.size() - 1);
            currentItem = null;
            currentControlDot = null;
            modCount++;
            invalidate();
        }
    }

    /**
     * Draggable handle; each subclass decides how a move event changes its owning shape.
     */
    private abstract class ControlDot {
        /**
         * Paints a filled blue square of 2cw by 2ch centered on the given point.
         */
        public void draw(Canvas canvas, float x, float y) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLUE);
            canvas.drawRect(x - cw, y - ch, x + cw, y + ch, paint);
        }

        public abstract void onMoveAction(MotionEvent event);
    }

    /**
     * Fills a triangular head at the end of the line from start to end. The half-width is half of
     * wingWidthPixels; for example 8px gives a 4px half-width.
     */
    public static void drawArrow(Canvas canvas, Paint paint, float wingWidthPixels, float startX, float startY, float endX, float endY) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Stroke width 0 gives a hairline outline around the filled head, so the head is not
        // enlarged by the 2dp line stroke.
        paint.setStrokeWidth(0);

        float[] vertices = new float[6];
        float wingLength = wingWidthPixels / 2;
        // Three points come back as x,y pairs in vertices: the tip, then the two base corners.
        createArrowHead(wingWidthPixels, wingLength,startX, startY, endX, endY, vertices);

        // The path is not closed explicitly; filling it joins the last vertex back to the first.
        Path path = new Path();
        path.moveTo(vertices[0], vertices[1]);
        path.lineTo(vertices[2], vertices[3]);
        path.lineTo(vertices[4], vertices[5]);

        canvas.drawPath(path, paint);
    }

    /**
     * Builds the head from the unit direction of the line. The tip is pushed 0.2 × arrowHeadSize
     * beyond the line end so the line's stroke cap is covered. Each base corner lies 0.8 ×
     * arrowHeadSize back from the end, offset to either side by baseWidth. A zero-length line
     * gives no usable direction.
     */
    public static void createArrowHead(float arrowHeadSize, float baseWidth, float startX, float startY, float endX, float endY, float[] vertices) {
        // Calculate the direction vector of the line
        FloatVector direction = new FloatVector(endX - startX, endY - startY, 0).toUnit();

        FloatVector arrowTip = new FloatVector(endX, endY, 0);
        FloatVector vertex0 = arrowTip.add(direction, 0.2f * arrowHeadSize);

        // Crossing with a z-axis vector of length baseWidth, and with the negated one below,
        // yields the offsets to opposite sides of the line.
        FloatVector rightWing = direction.cross(0,0,baseWidth);
        FloatVector rightV = rightWing.add(direction,-arrowHeadSize * 0.8f).add(arrowTip);

        FloatVector leftWing = direction.cross(0,0,-baseWidth);
        FloatVector leftV = leftWing.add(direction,-arrowHeadSize * 0.8f).add(arrowTip);

        vertices[0] = vertex0.x;
        vertices[1] = vertex0.y;
        vertices[2] = rightV.x;
        vertices[3] = rightV.y;
        vertices[4] = leftV.x;
        vertices[5] = leftV.y;
    }

    /**
     * Common state for every shape. x1,y1 and x2,y2 are the start and end points, and
     * left/top/right/bottom hold their axis-aligned bounding box, kept ordered so left <= right
     * and top <= bottom.
     */
    private abstract class DrawnShape {

        int fillColor;
        int outlineColor;
        float x1;
        float y1;
        float x2;
        float y2;
        float left;
        float right;
        float top;
        float bottom;

        DrawnShape() {
        }

        /**
         * The box starts at the start point and grows to include the end point. For example, start
         * (50,80) and end (20,100) give left 20, right 50, top 80, bottom 100.
         */
        DrawnShape(int fillColor, int outlineColor, float x, float y, float x2, float y2) {
            this();
            this.fillColor = fillColor;
            this.outlineColor = outlineColor;
            this.x1 = x;
            this.y1 = y;
            this.x2 = x2;
            this.y2 = y2;
            initBounds(x, y);
            checkBounds(x2, y2);
            checkBounds();
        }

        /**
         * Handle given to a newly created shape: each move sets the end point to the finger and
         * rebuilds the box from both points. Being a field initializer, it runs before any
         * subclass constructor body, which can replace it.
         */
        ControlDot drawActionControlDot = new ControlDot() {
            public void onMoveAction(MotionEvent event) {
                DrawnShape.this.x2 = event.getX();
                DrawnShape.this.y2 = event.getY();
                initBounds(x1, y1);
                checkBounds(x2, y2);
            }
        };

        /**
         * Swaps inverted edges; shapes that set their edges directly call this to restore the
         * ordering.
         */
        void checkBounds() {
            if (this.left > this.right) {
                float temp = this.left;
                this.left = this.right;
                this.right = temp;
            }
            if (this.top > this.bottom) {
                float temp = this.top;
                this.top = this.bottom;
                this.bottom = temp;
            }
        }

        /**
         * Collapses the box to a single point; checkBounds(x, y) then grows it to cover a second
         * point.
         */
        void initBounds(float x, float y) {
            this.left = this.right = x;
            this.top = this.bottom = y;
        }

        /**
         * Grows the box to include the point. The else-if is enough because, with an ordered box,
         * a value cannot lie both left of left and right of right.
         */
        void checkBounds(float x, float y) {
            if (x < left) {
                left = x;
            } else if (x > right) {
                right = x;
            }
            if (y < top) {
                top = y;
            } else if (y > bottom) {
                bottom = y;
            }
        }

        /**
         * Draws handles at the top-left and bottom-right corners of the box rather than at the
         * start and end points.
         */
        void drawBoundingBoxControlDots(Canvas canvas) {
            drawControlDot(canvas, left, top);
            drawControlDot(canvas, right, bottom);
        }

        void drawStartStopControlDot(Canvas canvas) {
            drawControlDot(canvas, x1, y1);
            drawControlDot(canvas, x2, y2);
        }

        /**
         * Same square as ControlDot.draw, usable without a ControlDot instance.
         */
        private void drawControlDot(Canvas canvas, float x, float y) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLUE);
            canvas.drawRect(x - cw, y - ch, x + cw, y + ch, paint);
        }

        public abstract void draw(Canvas canvas);

        /**
         * Default handle lookup offers the start and end points, matching the dots drawn by
         * drawStartStopControlDot.
         */
        ControlDot findControlDot(float xDown, float yDown) {
            return findStartStopControlDot(xDown, yDown);

        }

        /**
         * Returns a handle when the press is within dp10 of the box and near one of its corners.
         * The top-left corner handle moves the start point and the bottom-right one moves the end
         * point, and the box is rebuilt after each move; otherwise it returns null.
         */
        ControlDot findBoundingBoxControlDot(float xDown, float yDown) {
            if (containsLocation(xDown, yDown, dp10)) {
                if (controlDotContainsLocation(left, top, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            DrawnShape.this.x1 = event.getX();
                            DrawnShape.this.y1 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                } else if (controlDotContainsLocation(right, bottom, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            DrawnShape.this.x2 = event.getX();
                            DrawnShape.this.y2 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                }
            }
            return null;
        }

        /**
         * Returns a handle that moves the start or the end point when the press falls within a
         * dot's enlarged hit square; the start point is checked first, so it wins when the two
         * dots overlap.
         */
        ControlDot findStartStopControlDot(float xDown, float yDown) {
            if (containsLocation(xDown, yDown, dp10)) {
                if (controlDotContainsLocation(x1, y1, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            DrawnShape.this.x1 = event.getX();
                            DrawnShape.this.y1 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                } else if (controlDotContainsLocation(x2, y2, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            DrawnShape.this.x2 = event.getX();
                            DrawnShape.this.y2 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                }
            }
            return null;
        }

        /**
         * Translates both points and the box by the same delta, keeping them consistent without
         * rebuilding the box.
         */
        void onMove(float deltaX, float deltaY) {
            x1 += deltaX;
            x2 += deltaX;
            left += deltaX;
            right += deltaX;
            y1 += deltaY;
            y2 += deltaY;
            top += deltaY;
            bottom += deltaY;
        }

        /**
         * Plain box hit test with no tolerance; subclasses override it with tighter tests for
         * lines and polylines.
         */
        boolean containsLocation(float xDown, float yDown) {
            return containsLocation(xDown, yDown, 0);
        }

        /**
         * The box is widened by tolerance on every side; for example, with tolerance 10 a box
         * spanning x 100 to 200 accepts x 90 to 210.
         */
        boolean containsLocation(float xDown, float yDown, float tolerance) {
            return left-tolerance <= xDown && xDown <= right+tolerance && top-tolerance <= yDown && yDown <= bottom+tolerance;
        }

        /**
         * These getters return the smaller or larger edge even if the box were inverted.
         */
        public float getLeft() {
            return left < right ? left : right;
        }

        public float getRight() {
            return right > left ? right : left;
        }

        public float getTop() {
            return top < bottom ? top : bottom;
        }

        public float getBottom() {
            return bottom > top ? bottom : top;
        }
    }

    /**
     * Rectangle drawn from the box; a color of 0 for fill or outline skips that pass entirely.
     */
    private class RectangleShape extends DrawnShape {
        RectangleShape(int fillColor, int outlineColor, float x1, float y1, float x2, float y2) {
            super(fillColor, outlineColor, x1, y1, x2, y2);
        }

        @Override
        public void draw(Canvas canvas) {
            if (fillColor != 0) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(left, top, right, bottom, paint);
            }
            if (outlineColor != 0) {
                // The outline stroke is set here because the shared paint may still carry another
                // shape's width.
                paint.setStrokeWidth(outLineWidth);
                paint.setColor(outlineColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(left, top, right, bottom, paint);
            }
            if (currentItem == this) {
                drawStartStopControlDot(canvas);
            }

        }

    }


    /**
     * Rectangle variant that gets its own tool; created with an opaque light grey fill and no
     * outline, it hides whatever lies beneath it.
     */
    private class BlurShape extends RectangleShape {
        BlurShape(int fillColor, int outlineColor, float x1, float y1, float x2, float y2) {
            super(fillColor, outlineColor, x1, y1, x2, y2);
        }

    }


    /**
     * Ellipse inscribed in the bounding box, drawn as a full 360 degree arc without center lines.
     */
    private class EllipseShape extends DrawnShape {
        private RectF rect = new RectF();

        EllipseShape(int fillColor, int outlineColor, float x1, float y1, float x2, float y2) {
            super(fillColor, outlineColor, x1, y1, x2, y2);
        }

        @Override
        public void draw(Canvas canvas) {
            // The RectF is reused on every draw to avoid allocating during onDraw.
            rect.set(left, top, right, bottom);
            if (fillColor != 0) {
                paint.setStrokeWidth(outLineWidth);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
            }
            if (outlineColor != 0) {
                paint.setStrokeWidth(outLineWidth);
                paint.setColor(outlineColor);
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawArc(rect, 0, 360, false, paint);
            if (currentItem == this) {
                drawStartStopControlDot(canvas);
            }
        }
    }


    /**
     * Straight segment from start to end in red, with an optional filled arrow head at the end
     * point.
     */
    private class LineShape extends DrawnShape {
        private boolean arrowEnd;

        LineShape(float x1, float y1, float x2, float y2) {
            super(0, 0xFFFF0000, x1, y1, x2, y2);

            // Same effect as the inherited end-point handle, written with explicit LineShape.this
            // qualifiers.
            drawActionControlDot = new ControlDot() {
                public void onMoveAction(MotionEvent event) {
                    LineShape.this.x2 = event.getX();
                    LineShape.this.y2 = event.getY();
                    initBounds(LineShape.this.x1, LineShape.this.y1);
                    checkBounds(LineShape.this.x2, LineShape.this.y2);
                }
            };

        }

        /**
         * Hit test for a thin line: the press must be within dp10 of the box and also less than
         * dp10 from the infinite line through both points, measured perpendicular to it. A
         * zero-length line makes cross return 0, so any press near its box counts.
         */
        boolean containsLocation(float x, float y) {
            if (super.containsLocation(x, y, dp10)) {
                float lx = this.x2 - this.x1;
                float ly = this.y2 - this.y1;
                float dx = x - this.x1;
                float dy = y - this.y1;
                return Math.abs(cross(lx, ly, dx, dy)) < dp10;
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setStrokeWidth(outLineWidth);
            paint.setColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x1, y1, x2, y2, paint);
            if (arrowEnd) {
                drawArrow(canvas,paint,arrowHeadSize,x1,y1,x2,y2);
            }

            if (currentItem == this) {
                drawStartStopControlDot(canvas);
            }
        }

        /**
         * This uses the three-argument box test, not the line-distance override, so a press near
         * an end dot is found even off the line.
         */
        @Override
        ControlDot findControlDot(float xDown, float yDown) {
            if (containsLocation(xDown, yDown, dp10)) {
                if (controlDotContainsLocation(x1, y1, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            LineShape.this.x1 = event.getX();
                            LineShape.this.y1 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                } else if (controlDotContainsLocation(x2, y2, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            LineShape.this.x2 = event.getX();
                            LineShape.this.y2 = event.getY();
                            initBounds(x1, y1);
                            checkBounds(x2, y2);
                        }
                    };
                }
            }
            return null;
        }

        void setArrowEnd(boolean value) {
            arrowEnd = value;
        }

    }

    /**
     * Each event ends with invalidate so the shapes and handles repaint after every touch step;
     * true is always returned so the view keeps receiving the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                xDown = event.getX();
                yDown = event.getY();
                xLast = event.getX();
                yLast = event.getY();
                // The lookup runs on the first press rather than in the constructor, when the view
                // may not yet have a parent.
                if (!checkedForLockable) {
                    linkToScrollerIfAny();
                }
                // Scrolling is locked for the whole gesture so drawing strokes do not scroll the
                // page; UP and CANCEL unlock it.
                if (scroller != null) {
                    scroller.setScrollingEnabled(false);
                }
                dragged = false;

                // A press on one of the selected shape's dots arms that handle. A press outside
                // the selected shape deselects it, so the following move or tap works on whatever
                // lies underneath.
                if (currentItem != null) {
                    currentControlDot = currentItem.findControlDot(xDown, yDown);
                    if (currentControlDot == null) {
                        if (!currentItem.containsLocation(xDown, yDown)) {
                            currentItem = null;
                        }
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Movement counts only after the pointer leaves a dp10 radius around the press.
                // For example, with dp10 = 10, a move of (6, 8) has squared length 100, which does
                // not exceed 100, so it is still a tap.
                if (dragged || distanceExceeds(event.getX()-xDown,event.getY()-yDown,dp10)) {
                    dragged = true;
                    if (currentItem != null && currentControlDot != null) {
                        currentControlDot.onMoveAction(event);

                    } else if (currentItem != null) {

                            // The first delta after the threshold spans from the press point, so
                            // the shape jumps to catch up with the finger.
                            currentItem.onMove(event.getX() - xLast, event.getY() - yLast);
                            xLast = event.getX();
                            yLast = event.getY();

                    } else {
                        // Hit test uses the press point, so dragging starts on the shape the
                        // finger first touched rather than where it is now.
                        currentItem = findCurrentItem(xDown, yDown);
                        if (currentItem != null) {
                            currentItem.onMove(event.getX() - xLast, event.getY() - yLast);
                            xLast = event.getX();
                            yLast = event.getY();

                        } else {
                            // Nothing is under the press, so the active tool creates a new shape.
                            // Drag tools span from the press to the current point. Tap tools place
                            // an item at the press whose handle then follows the finger.
                            DrawnShape draggableItem = createDraggableItem(event);
                            if (draggableItem != null) {
                                currentItem = draggableItem;
                            } else {
                                DrawnShape clickableItem = createClickableItem();
                                if (clickableItem != null) {
                                    currentItem = clickableItem;
                                }
                            }

                        }

                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                if (scroller != null) scroller.setScrollingEnabled(true);
                currentControlDot = null;
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                if (scroller != null) scroller.setScrollingEnabled(true);
                if (!dragged) {
                    // Only an undragged gesture counts as a tap; the one-shot placement flag is
                    // then cleared, whether or not it was used.
                    performClick();
                }
                currentControlDot = null;
                reversePerformClickActions = false;
                break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Compares squared lengths to avoid a square root.
     */
    boolean distanceExceeds(float dx, float dy, float off) {
        return dx*dx + dy*dy > off*off;
    }

    /**
     * Signed perpendicular distance from the point v to the line along u: the z part of the cross
     * product divided by the length of u. A zero u returns 0 to avoid dividing by zero.
     */
    float cross(float ux, float uy, float vx, float vy) {
        FloatVector cross = new FloatVector(ux,uy,0).cross(vx,vy,0);
        return (ux == 0 && uy == 0) ? (float)0 : (float) (cross.z/Math.sqrt(ux * ux + uy * uy));
    }

    /**
     * Numbered note shown as a yellow circle with a red rim and a black number, sized like the
     * green icon bitmap and centered on the tap.
     */
    private class TextNoteTool extends DrawnShape {

        /**
         * Position among the notes in itemList, starting at 1, assigned by reNumberAnnotations.
         */
        int number;
        private RectF rect = new RectF();
        Rect bounds = new Rect();

        /**
         * The box is set directly instead of from two points; x1..y2 stay 0, so only the drag
         * handle and the move path reposition the note.
         */
        TextNoteTool(float x, float y) {
            super();

            width = IssueReporterEditorImageView.this.checkMarkRightGreen.getWidth();
            height = IssueReporterEditorImageView.this.checkMarkRightGreen.getHeight();
            left = x - width /2f;
            top = y - height/2f;
            right = left + width;
            bottom = top + height;

            // While placing a note, the handle keeps the circle's size and re-centers it on the
            // finger.
            drawActionControlDot = new ControlDot() {
                public void onMoveAction(MotionEvent event) {
                    left = event.getX() - width /2f;
                    top = event.getY() - height /2f;
                    right = left + width;
                    bottom = top + height;
                }
            };
            fillColor = 0xFFFFFF00;
            outlineColor = 0xFFFF0000;
            checkBounds();
        }

        float width;
        float height;

        @Override
        public void draw(Canvas canvas) {
            rect.set(left, top, right, bottom);
            paint.setColor(fillColor);
            paint.setStrokeWidth(dp1);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawArc(rect, 0, 360, false, paint);

            paint.setColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(rect, 0, 360, false, paint);
            // Text settings are applied to the shared paint on every draw, since other shapes
            // reset the style and stroke width.
            paint.setTextSize(AndroidLayoutUtil.toSps(getContext(),10));
            paint.setTypeface(Typeface.create("arial", Typeface.ITALIC));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(Color.BLACK);
            String text = String.valueOf(this.number);
            paint.getTextBounds(text,0,text.length(),bounds);
            float w = paint.measureText(text);
            float h  = bounds.height();

            // Centers the number: the x offset is half the spare width, and the baseline sits half
            // the text height below the circle's middle. For example, a 24px circle and 6px wide
            // text start at left + 9.
            canvas.drawText(text,left + (width -w)/2f,top + height/2f + h/2f,paint);

        }

    }

    /**
     * Bitmap icon centered on the tap point; it draws no control dots and moves like a note while
     * being placed.
     */
    private class IconMarker extends DrawnShape {
        Bitmap bitmap;
        int width;
        int height;

        IconMarker(float x, float y, Bitmap bitmap) {
            super();
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();

            // Integer halves: an odd width of 25 offsets the icon by 12, not 12.5.
            left = x - width/2;
            top = y - height/2;
            bottom = top + height;
            right = left + width;
            checkBounds();
            drawActionControlDot = new ControlDot() {
                public void onMoveAction(MotionEvent event) {
                    left = event.getX() - width/2;
                    top = event.getY() - height/2;
                    right = left + width;
                    bottom = top + height;
                }
            };
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(bitmap,left,top,paint);
        }
    }

    /**
     * Numbers notes 1, 2, 3… in list order, so erasing the second of three turns the third into 2;
     * other shape types are skipped.
     */
    private void reNumberAnnotations() {
        int i = 0;
        for (DrawnShape shape : itemList) {
            if (shape instanceof TextNoteTool) {
                TextNoteTool textNoteTool = (TextNoteTool) shape;
                textNoteTool.number = ++i;
            }
        }
    }

    /**
     * Places a tap-made item of the active tool at the press point, appends it and arms its handle
     * so a drag that created it keeps moving it. Returns null for the move-only tool and for drag
     * tools.
     */
    private DrawnShape createClickableItem() {

        if (createItem == TOOL_TEXT_NOTE)
        {
            TextNoteTool textNoteTool = new TextNoteTool(xDown, yDown);
            currentControlDot = textNoteTool.drawActionControlDot;
            itemList.add(textNoteTool);
            reNumberAnnotations();
            modCount++;
            return textNoteTool;
        }
        if (createItem == TOOL_MOVE_ONLY) {
            return null;
        }
        if (createItem == TOOL_TEXT_RIGHT)
        {
            IconMarker iconMarker = new IconMarker(xDown, yDown, checkMarkRightGreen);
            currentControlDot = iconMarker.drawActionControlDot;
            itemList.add(iconMarker);
            modCount++;
            return iconMarker;
        }
        if (createItem == TOOL_TEXT_WRONG)
        {
            IconMarker iconMarker = new IconMarker(xDown, yDown, checkMarkWrongRed);
            currentControlDot = iconMarker.drawActionControlDot;
            itemList.add(iconMarker);
            modCount++;
            return iconMarker;
        }
        return null;
    }

    /**
     * Creates a shape for the drag tools, spanning from the press point to the current event,
     * selects it, appends it and arms its handle so later moves size it. Returns null for tap
     * tools.
     */
    private DrawnShape createDraggableItem(MotionEvent event)
    {
        if (createItem == TOOL_RECTANGLE)
        {
            RectangleShape rectangleItem = new RectangleShape(0x00000000, 0xFFFF0000, xDown, yDown, event.getX(), event.getY());
            currentControlDot = rectangleItem.drawActionControlDot;
            currentItem = rectangleItem;
            itemList.add(rectangleItem);
            modCount++;
            return rectangleItem;
        }
        if (createItem == TOOL_TEXT_BLUR)
        {
            BlurShape blurItem = new BlurShape(0xFFCCCCCC, 0x00000000, xDown, yDown, event.getX(), event.getY());
            currentControlDot = blurItem.drawActionControlDot;
            currentItem = blurItem;
            itemList.add(blurItem);
            modCount++;
            return blurItem;
        }
        if (createItem == TOOL_ELLIPSE)
        {
            EllipseShape ellipseItem = new EllipseShape(0x00000000, 0xFFFF0000, xDown, yDown, event.getX(), event.getY());
            currentControlDot = ellipseItem.drawActionControlDot;
            currentItem = ellipseItem;
            itemList.add(ellipseItem);
            modCount++;
            return ellipseItem;
        }
        if (createItem == TOOL_LINE)
        {
            LineShape lineShape = new LineShape(xDown, yDown, event.getX(), event.getY());
            currentControlDot = lineShape.drawActionControlDot;
            currentItem = lineShape;
            itemList.add(lineShape);
            modCount++;
            lineShape.setArrowEnd(false);
            return lineShape;
        }
        if (createItem == TOOL_ARROW_END)
        {
            LineShape lineShape = new LineShape(xDown, yDown, event.getX(), event.getY());
            currentControlDot = lineShape.drawActionControlDot;
            lineShape.setArrowEnd(true);
            currentItem = lineShape;
            itemList.add(lineShape);
            modCount++;
            return lineShape;
        }
        if (createItem == TOOL_POLYLINE)
        {
            // A polyline's handle appends points instead of moving an end, so the stroke follows
            // the finger.
            PolylineShape polylineShape = new PolylineShape(xDown, yDown, event.getX(), event.getY());
            currentControlDot = polylineShape.drawingControlDot;
            currentItem = polylineShape;
            itemList.add(polylineShape);
            modCount++;
            return polylineShape;
        }

        return null;
    }

    /**
     * Freehand stroke kept as a growing array of x,y pairs. x1,y1 track the first point and x2,y2
     * the last, and the box grows to cover each point added.
     */
    private class PolylineShape extends DrawnShape {
        float[] pts = new float[64];
        /**
         * Number of floats used in pts, two per point.
         */
        int count;
        static final int POLYLINE_CHUNK = 64;
        ControlDot drawingControlDot;

        /**
         * Field initializers run after the super constructor, so pts exists only from here on and
         * the first two points are added afterwards.
         */
        PolylineShape(float x, float y, float x2, float y2) {
            super(0, 0xFFFF0000, x, y, x2, y2);

            addPoint(x, y);
            addPoint(x2, y2);
            drawingControlDot = new ControlDot() {
                public void onMoveAction(MotionEvent event) {
                    addPoint(event.getX(), event.getY());
                }
            };
        }

        /**
         * Appends one point, makes it the new end point and widens the box to include it.
         */
        void addPoint(float x, float y) {
            ensureCapacity();
            pts[count++] = x;
            pts[count++] = y;
            x2 = x;
            y2 = y;
            checkBounds(x2, y2);
        }

        /**
         * Grows by 64 floats once fewer than three slots remain. For example, count 62 in a
         * 64-slot array moves to 128 slots, copying the 62 used floats.
         */
        private void ensureCapacity() {
            if (count + 2 >= pts.length) {
                float[] oldPts = pts;
                pts = new float[oldPts.length + POLYLINE_CHUNK];
                System.arraycopy(oldPts, 0, pts, 0, count);
            }
        }

        /**
         * Prepends a point by shifting every pair two slots right. The walk runs from the end so
         * no pair is overwritten before it is copied.
         */
        void addPointAt0(float x, float y) {
            ensureCapacity();
            for (int i = count-2; i >= 0; i -= 2) {
                pts[i+2] = pts[i];
                pts[i+3] = pts[i+1];
            }
            count += 2;
            pts[0] = x;
            pts[1] = y;
            x1 = x;
            y1 = y;
            checkBounds(x1, y1);
        }
        /**
         * The recorded points must move with the box, so they are shifted too.
         */
        @Override
        void onMove(float deltaX, float deltaY) {
            super.onMove(deltaX, deltaY);
            for (int i = 0; i < count; i += 2) {
                pts[i] += deltaX;
                pts[i+1] += deltaY;
            }
        }

        /**
         * The press must be within dp10 of the box and within dp10 of some recorded point;
         * distance to the segments between points is not measured.
         */
        boolean containsLocation(float x, float y) {
            if (super.containsLocation(x, y, dp10)) {
                for (int i = 0; i < count; i += 2) {
                    float xc = pts[i];
                    float yc = pts[i+1];
                    if (!distanceExceeds(x-xc,y-yc,dp10)) return true;
                }
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            Path path = new Path();
            paint.setStrokeWidth(outLineWidth);
            paint.setColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < count; i+=2) {
                float xPt = pts[i];
                float yPt = pts[i+1];
                if (i < 2) {
                    path.moveTo(xPt,yPt);
                } else {
                    path.lineTo(xPt,yPt);
                }
            }
            path.moveTo(pts[0], pts[1]);
            canvas.drawPath(path, paint);
            // End dots are hidden while a handle is active, so they do not trail the finger during
            // drawing.
            if (currentItem == this && currentControlDot == null) {
                drawStartStopControlDot(canvas);
            }
        }

        /**
         * Dragging from the start dot prepends points and dragging from the end dot appends them,
         * so either end extends the stroke rather than moving it.
         */
        @Override
        ControlDot findControlDot(float xDown, float yDown) {
            if (containsLocation(xDown, yDown, dp10)) {
                if (controlDotContainsLocation(x1, y1, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            addPointAt0(event.getX(), event.getY());
                        }
                    };
                } else if (controlDotContainsLocation(x2, y2, xDown, yDown)) {
                    return new ControlDot() {
                        public void onMoveAction(MotionEvent event) {
                            addPoint(event.getX(), event.getY());
                        }
                    };
                }
            }
            return null;
        }

    }
    /**
     * Square hit area of half-size cw + dp10 around a dot. For example, with cw 3 and dp10 10 it
     * spans 13 pixels on each side.
     */
    public boolean controlDotContainsLocation(float x, float y, float xDown, float yDown) {
        return x - (cw+dp10) <= xDown && xDown <= x + (cw+dp10) && y - (ch+dp10) <= yDown && yDown <= y + (ch+dp10);
    }

    /**
     * Returns the topmost shape whose own hit test accepts the point, or null.
     */
    private DrawnShape findCurrentItem(float xDown, float yDown) {

        for (int i = itemList.size()-1; i >= 0; i--) {
            DrawnShape shape = itemList.get(i);
            if (shape.containsLocation(xDown, yDown)) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Changing tool deselects, drops any handle and arms one-shot placement for the next tap.
     */
    public void setCreateItem(int createItem)
    {
        this.createItem = createItem;
        this.currentItem = null;
        this.currentControlDot = null;
        this.reversePerformClickActions = true;
        invalidate();
    }

    /**
     * Tap handling runs on release when there was no drag. The eraser removes the topmost hit
     * shape. An armed first tap after a tool change places an item or selects the shape hit.
     * Otherwise a tap selects or deselects, and only a tap with nothing selected and nothing hit
     * places a new item.
     */
    @Override
    public boolean performClick()
    {
        if (dragged) return true;

        if (createItem == TOOL_IMAGE_ERASER) {
            DrawnShape item = findCurrentItem(xDown, yDown);
            if (item != null) {
                modCount++;
                itemList.remove(item);
                // Removing a note leaves a gap in the numbering, so the remaining notes are
                // renumbered.
                if (item instanceof TextNoteTool) {
                    reNumberAnnotations();
                }
            }
            return true;
        }

        if (reversePerformClickActions)
        {
            reversePerformClickActions = false;
            DrawnShape itemPlaced = createClickableItem();
            if (itemPlaced != null)
            {
                // A freshly placed tap item is not kept selected, so no handles are left on it.
                currentItem = null;
            }
            else
            {
                currentItem = findCurrentItem(xDown, yDown);
            }
            return true;
        }
        DrawnShape foundItem = findCurrentItem(xDown, yDown);
        // With something selected, a tap selects the hit shape or clears the selection when
        // nothing is hit, and places nothing.
        if (currentItem!= null || foundItem != null) {
            currentItem = foundItem;
            return true;
        }

        boolean b = false;
        DrawnShape itemPlaced = createClickableItem();
        if (itemPlaced != null)
        {
            currentItem = null;
            b = true;
        }

        // The superclass click runs, notifying any click listener, only when the tap neither
        // selected nor placed anything.
        return b || super.performClick();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // The image is painted first so the shapes lie on top of it.
        super.onDraw(canvas);

        for (DrawnShape shape : itemList) {
            shape.draw(canvas);
        }
    }

    /**
     * Captures the view as drawn, image plus shapes and any visible handles, and compresses it at
     * the given quality. The bitmap is created from the cache before caching is switched off
     * again.
     */
    public byte[] getEditedImage(int quality, Bitmap.CompressFormat format) throws IOException {
        setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Same capture, but scaled to the requested width and height before it is compressed.
     */
    public byte[] getEditedImage(int width, int height, int quality, Bitmap.CompressFormat format) throws IOException {
        setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);

        bitmap = AndroidLayoutUtil.createScaledBitmap(bitmap, width, height, false);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

}
