package com.solvenix.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A widget for movable views in a vertical linear Layout.
 * <p/>
 * Each view is wrapped in an item with a shuffle handle; dragging the handle
 * moves the item to a new position in the display order. The items are hosted
 * in a scrolling layout that scrolls when an item is dragged near its edges.
 *
 * @see #setViews
 * @see #setDisplayOrder
 * @see #setArrangementChangeListener
 */

@SuppressWarnings("unused")
public class ShuffleBoardVerticalLayout extends LinearLayout implements ModifiedField, AttrNamespace {

     private List<ShuffleViewItem> shuffleArrayList = new ArrayList<>();

    /**
     * The shuffleArrayList of views reflecting the current display order
     */
    private ShuffleViewItem[] shuffle = new ShuffleViewItem[0];

    /**
     * Widgets that do the presentation and host all the layout for each view
     */
    private LockableScrollView lockableScrollView;
    /**
     * The inner linear layout with the views
     */
    private LinearLayout presentation;
    /**
     * The layout containing the displayed presentation
     */
    private RelativeLayout dragLayout;

    /**
     * The original view when the pressDown occurs, this view gets "inserted"
     */
    private View originalView;
    /**
     * The copy of the original view that is used to provide visual feedback
     * when it is dragged
     */
    private View draggableCopy;
    /**
     * Display order change listener
     */
    private ArrangementChangeListener arrangementChangeListener;
    /**
     * The view index when the drag process begins
     */
    private int touchedViewIndex;
    /**
     * Card color
     */
    private int cardColor = Color.DKGRAY;
    /**
     * Controls visibility of the shuffle handles
     */
    private boolean showShuffleHandles = true;
    /**
     * Route all touch events straight to the drag layout
     */
    private boolean itemShuffleOnly = false;
    /**
     * Y where the press down occurred
     */
    private float yDown;
    /**
     * Flag to control whether this view is actively handling the drag event
     * intercepting the messages and using them to move the pictures
     */
    private boolean processingDrag;
    /**
     * Hide the original view while its copy is dragged
     */
    private boolean hideOriginalWhenDragging;
    /**
     * Swap the two items instead of shifting the items in between
     */
    private boolean swapViews;
    /**
     * Size of the grab segment to trigger drag scrolling
     */
    private int scrollCheck = 5;
    /**
     * Background with the border of the full display.
     */
    private GradientDrawable mainBackground = new GradientDrawable();

    public ShuffleBoardVerticalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        lockableScrollView = new LockableScrollView(context) {

            /**
             * Scroll when an item is dragged near the top or bottom edge
             */
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Only while a copy is being dragged. Each event inside the top or bottom band of
                // scrollCheck pixels scrolls by that same amount, so holding still near an edge
                // scrolls only as events arrive.
                if (draggableCopy != null) {
                    if (ev.getY() < scrollCheck) {
                        lockableScrollView.smoothScrollBy(0, -scrollCheck);
                    } else if (ev.getY() > lockableScrollView.getMeasuredHeight() - scrollCheck) {
                        lockableScrollView.smoothScrollBy(0, scrollCheck);
                    }
                }
                // The event is always passed on, so DragLayout still receives it after any edge
                // scroll.
                return super.dispatchTouchEvent(ev);
            }
        };
        dragLayout = new DragLayout(context);
        presentation = new LinearLayout(context);
        presentation.setOrientation(LinearLayout.VERTICAL);
        dragLayout.addView(presentation, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        lockableScrollView.addView(dragLayout);
        // This replaces the default of 5. The edge band and the scroll step both use this value.
        scrollCheck = AndroidLayoutUtil.toDips(context, 30);
        // This two-argument addView is not overridden here, so the scroll view is added directly.
        // Only the one-argument addView wraps a child in a ShuffleViewItem.
        addView(lockableScrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        mainBackground.setColor(Color.TRANSPARENT);
        // The 1 dip padding keeps the content clear of the 1 dip border stroke drawn by
        // mainBackground.
        AndroidLayoutUtil.setPaddingDips(lockableScrollView, 1);
        lockableScrollView.setBackground(mainBackground);
        setBorderColor(Color.GRAY);
        if (isInEditMode()) {
            MotionEvent motionEvent = MotionEvent.obtain(System.currentTimeMillis(), 0 , MotionEvent.ACTION_DOWN, 0, 0, 0);
            motionEvent.recycle();
            // Shows sample items in the layout editor preview.
            setTitles(new String[]{
                    "Use departure address if checked",
                    "Use arrival address if checked",
                    "Use time of day",
                    "Use vehicle classification",
            });
        }
    }

    public void setHideOriginalWhenDragging(boolean checked) {
        this.hideOriginalWhenDragging = checked;
    }

    public void setItemShuffleOnly(boolean itemShuffleOnly) {
        this.itemShuffleOnly = itemShuffleOnly;
    }

    public void showShuffleHandles(boolean v) {
        // Stored so items added later get the same handle visibility.
        showShuffleHandles = v;
        for (ShuffleViewItem item : shuffle) {
            item.showShuffleHandle(v);
        }
    }

    public void setBorderColor(int color) {
        mainBackground.setStroke( AndroidLayoutUtil.toDips(getContext(),1), color);
    }


    public ShuffleBoardVerticalLayout(Context context) {
        this(context, null);
    }

    /**
     * Return the index of the view that was touched
     * @param ev of motion
     * @return -1 if nothing was touched
     */
    private int getTouchedViewIndex(MotionEvent ev) {
        float touchedX = ev.getX();
        float touchedY = ev.getY();
        for (int index = 0; index < shuffle.length; index++) {
            View v = shuffle[index];
            // Bounds are inclusive, so a point on a shared edge goes to the earlier item. Item
            // coordinates are relative to presentation, which sits at the origin of dragLayout, so
            // they compare directly with dragLayout's event coordinates.
            if (touchedX >= v.getX() && touchedX <= v.getX() + v.getWidth()) {
                if (touchedY >= v.getY() && touchedY <= v.getY() + v.getHeight()) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Pass touch screen motion events down to the targeted views, or straight
     * to the drag layout when only item shuffling is wanted
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (itemShuffleOnly) {
            // This skips the scroll view, so edge scrolling does not see these events.
            return dragLayout.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Create an image view that looks like the original view.
     *
     * @param v the original view that will be dragged and copied
     * @return an image view showing a snapshot of the original view
     */
    private View createImageToBeDragged(View v) {
        v.setDrawingCacheEnabled(true);
        // The snapshot is taken while the cache is enabled. The view needs a laid-out size for
        // there to be a cache to copy.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        return image;
    }

    /**
     * Set the collection of views that will be displayed in this presentation
     *
     * @param titles is a string array representing the fields that are reused as
     *               titles for some built-in input fields
     */
    public void setTitles(String[] titles) {
        clear();
        for (int index = 0; index < titles.length; index++) {
            // Ids are 0..n-1 from the array index. The ordinal label is fixed at creation and
            // moves with its item.
            BuiltInTextShuffleItem v = new BuiltInTextShuffleItem(getContext(),index, titles[index]);
            addView(v);
        }
    }

    /**
     * Set the collection of views that will be displayed in this presentation
     *
     * @param theViews array of views to use for wrapping with our shuffle container
     * @see #setViews(List)
     */
    public void setViews(View[] theViews) {
        clear();
        for (View inputView : theViews) {
            addView(inputView);
        }
    }

    /**
     * Set the collection of views that will be displayed in this presentation
     *
     * @param theViews collection of views to wrap and display
     * @see #setViews(View[])
     */
    public void setViews(List<View> theViews) {
        clear();
        for (View inputView : theViews) {
            addView(inputView);
        }
    }

    @Override
    public void addView(View child) {
        ShuffleViewItem v = new ShuffleViewItem(getContext(), child);
        v.setBackgroundColor(cardColor);
        v.showShuffleHandle(showShuffleHandles);
        presentation.addView(v);

        // The wrapper takes the child's id, so getDisplayOrder reports child ids.
        shuffleArrayList.add(v);
        // The new item is appended to the current display order, keeping any order set earlier by
        // setDisplayOrder or a drop.
        shuffle = Arrays.copyOf(shuffle, shuffle.length + 1);
        shuffle[shuffle.length - 1] = v;
    }

    /**
     * Find a shuffleArrayList item.
     * Span the input finding the identified item, remove it from the collection.
     *
     * @param finding the view identifier
     * @return a non-null value when the identified view was found and removed.
     */
    private ShuffleViewItem findAndRemove(int finding) {
        for (int index = 0; index < shuffle.length; index++) {
            // Matches only the first item with this id. Items wrapping views without an id all
            // share View.NO_ID.
            if (shuffle[index] != null && shuffle[index].getId() == finding) {
                ShuffleViewItem found = shuffle[index];
                // Remove it from the existing list of views
                shuffle[index] = null;
                return found;
            }
        }
        return null;
    }

    /**
     * Change the display order (and appearance) of the presentation
     *
     * @param order new element (by id/index)
     */

    public void setDisplayOrder(int[] order) {
        List<ShuffleViewItem> linearized = new ArrayList<>();
        for (int orderIndex : order) {
            // Each id is used at most once, because a found item is nulled in shuffle. Repeated or
            // unknown ids are skipped.
            ShuffleViewItem foundItem = findAndRemove(orderIndex);
            if (foundItem != null) {
                linearized.add(foundItem);
            }
        }
        // Copy any that were not moved by the new order
        for (ShuffleViewItem shuffleItem : shuffle) {
            if (shuffleItem != null) {
                linearized.add(shuffleItem);
            }
        }
        shuffle = linearized.toArray(new ShuffleViewItem[0]);
        updateDisplayedView();
    }

    private void updateDisplayedView() {
        presentation.removeAllViews();
        for (ShuffleViewItem shuffle1 : shuffle) {
            presentation.addView(shuffle1);
        }
    }

    private void cancel() {
        if (originalView != null) {
            originalView.setVisibility(View.VISIBLE);
        }
        if (draggableCopy != null) {
            dragLayout.removeView(draggableCopy);
            draggableCopy = null;
        }
        processingDrag = false;
    }

    private void itemDroppedOnNewLocation(MotionEvent ev) {
        dragLayout.removeView(draggableCopy);
        draggableCopy = null;
        originalView.setVisibility(View.VISIBLE);
        // Determine the index of the view where the item was dropped
        int index = getTouchedViewIndex(ev);
        // Nothing changes when the drop lands outside every item or on the item it started from.
        // The listener is called only for a real move.
        if (touchedViewIndex >= 0 && index >= 0 && touchedViewIndex != index) {
            ShuffleViewItem item;
            // Swap: moving from 1 to 3 in [A,B,C,D] gives [A,D,C,B].
            if (swapViews) {
                item = shuffle[index];
                shuffle[index] = shuffle[touchedViewIndex];
                shuffle[touchedViewIndex] = item;
            } else if (touchedViewIndex < index) {
                item = shuffle[touchedViewIndex];
                boolean b = index - touchedViewIndex >= 0;
                if (b)
                    System.arraycopy(shuffle, touchedViewIndex + 1, shuffle, touchedViewIndex, index - touchedViewIndex);
                shuffle[index] = item;
            } else {
                item = shuffle[touchedViewIndex];
                boolean b = touchedViewIndex - index >= 0;
                if (b)
                    System.arraycopy(shuffle, index, shuffle, index + 1, touchedViewIndex - index);
                shuffle[index] = item;
            }
            cancel();
            updateDisplayedView();
            if (arrangementChangeListener != null) {
                arrangementChangeListener.arrangementChanged(getDisplayOrder());
            }
        }
    }

    /**
     * Same as setDisplayOrder, but it also notifies the listener, which setDisplayOrder does not.
     */
    public void changeValue(int[] theIds) {
        setDisplayOrder(theIds);
        updateDisplayedView();
        if (arrangementChangeListener != null) {
            arrangementChangeListener.arrangementChanged(getDisplayOrder());
        }
    }

    public int[] getDisplayOrder() {
        int[] ids = new int[shuffle.length];
        for (int index = 0; index < ids.length; index++) {
            // For items made by setTitles, the id is the original title index. This array can be
            // passed back to setDisplayOrder to restore the order.
            ids[index] = shuffle[index].getId();
        }
        return ids;
    }

    /**
     * Remove all elements from the presentation
     */

    public void clear() {
        presentation.removeAllViews();
        shuffleArrayList.clear();
        // Settings and the listener are kept. Only the items are dropped.
        shuffle = new ShuffleViewItem[]{};
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(" modified=" + isModified());
        return result.toString();
    }

    public void setArrangementChangeListener(ArrangementChangeListener arrangementChangeListener) {
        this.arrangementChangeListener = arrangementChangeListener;
    }

    public void setCardBackgroundColor(int color) {
        presentation.setBackgroundColor(color);
    }

    public void setCardColorColor(int cardColor) {
        // Stored for items added later. Existing items are recolored now.
        this.cardColor = cardColor;
        for (ShuffleViewItem item : shuffle) {
            item.setBackgroundColor(cardColor);
        }
    }

    public void setSwapViews(boolean swapViews) {
        this.swapViews = swapViews;
    }

    public List<View> getCurrentViewOrder() {
        List<View> views = new ArrayList<>();
        for (ShuffleViewItem item : shuffle) {
            // Returns the unwrapped views, not their ShuffleViewItem wrappers.
            views.add(item.view);
        }
        return views;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void markClean() {

    }

    @Override
    public void setEnableEdit(boolean isEdit) {

    }


    public interface ArrangementChangeListener {
        void arrangementChanged(int[] newValue);
    }

    /**
     * Wrapper of an individual shuffle-able item in the collection,
     * showing the view next to a shuffle handle.
     */

    private class ShuffleViewItem extends LinearLayout {
        private final View view;
        private AppCompatImageView shuffleHandle;
        private GradientDrawable gd = new GradientDrawable();

        public ShuffleViewItem(Context context, View view) {
            super(context);
            this.shuffleHandle = new AppCompatImageView(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    // Get a hint as to the drag event, your motion started here in the handle, pass it on through
                    processingDrag = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
                    return true;
                }
            };
            this.shuffleHandle.setImageResource(R.drawable.ic_more_vert_white_24dp);
            this.view = view;
            // Copies the wrapped view's id so display orders are expressed in the callers' ids.
            setId(view.getId());
            addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
            ));
            addView(shuffleHandle, new LinearLayout.LayoutParams(
                    AndroidLayoutUtil.toDips(context, 40),
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
            // This stroke is 1 pixel, unlike the 1 dip outer border.
            gd.setStroke(1, Color.LTGRAY);
            gd.setColor(Color.TRANSPARENT);
            setBackground(gd);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return super.dispatchTouchEvent(event);
        }

        @Override
        public void setBackgroundColor(int backgroundColor) {
            // Changes only the fill, so the light gray stroke survives color changes.
            gd.setColor(backgroundColor);
        }

        @Override
        public String toString() {
            return " [" + view + "]";
        }

        public void showShuffleHandle(boolean v) {
            shuffleHandle.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This layout is between the scroll view and the display.
     * The motion events need to touch this layer first because
     * the drag events are handled here.
     */
    private class DragLayout extends RelativeLayout {

        public DragLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (!isEnabled()) {
                return false;
            } else if (processingDrag) {
                return processDragEvents(ev);
            } else {
                // The children see the event first. A handle or built-in item sets processingDrag
                // while handling it, and the same event is then replayed here so the drag begins
                // on the press itself. After that, events skip the children until cancel clears
                // the flag.
                if (super.dispatchTouchEvent(ev)) {
                    if (processingDrag) {
                        processDragEvents(ev);
                    }
                    return true;
                }
            }
            return false;
        }

        public boolean processDragEvents(MotionEvent ev) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                // Locks scrolling so the scroll view does not take over the move events while an
                // item is held.
                lockableScrollView.setScrollingEnabled(false);
                yDown = ev.getY();
                touchedViewIndex = getTouchedViewIndex(ev);
                if (touchedViewIndex >= 0) {
                    originalView = shuffle[touchedViewIndex];
                    playSoundEffect(SoundEffectConstants.CLICK);
                    return true;
                }
                // With no item under the press, later moves do nothing because originalView stays
                // null.
                originalView = null;
                return false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (originalView != null) {
                    // The snapshot is made lazily on the first move, so a plain tap never builds a
                    // bitmap. The copy is added invisible and shown only after it is positioned,
                    // so it never appears at its default spot.
                    if (draggableCopy == null) {
                        draggableCopy = createImageToBeDragged(originalView);
                        if (hideOriginalWhenDragging) {
                            // INVISIBLE keeps the item's space, so the items under the copy do not
                            // shift during the drag.
                            originalView.setVisibility(View.INVISIBLE);
                        }
                        draggableCopy.setVisibility(View.INVISIBLE);
                        dragLayout.addView(draggableCopy,
                                new RelativeLayout.LayoutParams(
                                        presentation.getWidth(),
                                        originalView.getHeight()
                                )
                        );
                    }
                    // Always be left justified with the drag onto the left end
                    draggableCopy.setX(0);
                    // Keeps the finger's offset inside the item. For example, an item top at 200
                    // pressed at 230 and moved to 400 puts the copy's top at 370.
                    draggableCopy.setY(ev.getY() - (yDown - originalView.getY()));
                    draggableCopy.setVisibility(View.VISIBLE);
                }
            } else {
                // All other actions end the drag; only an "up" drops the item
                lockableScrollView.setScrollingEnabled(true);
                if (action == MotionEvent.ACTION_UP) {
                    if (draggableCopy != null) {
                        itemDroppedOnNewLocation(ev);
                    }
                }
                cancel();
            }
            return true;
        }
    }

    /**
     * Built-in item showing an ordinal number and a title
     */
    private class BuiltInTextShuffleItem extends LinearLayout  {
        private TextView ordinalView;
        private TextView titleView;

        public BuiltInTextShuffleItem(Context context, int index, CharSequence title) {
            super(context);
            LinearLayout textLabel = new LinearLayout(context);
            textLabel.setOrientation(HORIZONTAL);
            ordinalView = new MyAppTextView(context);
            titleView = new MyAppTextView(context);
            // Index 0 shows as " 1.  ", padded to two digits.
            ordinalView.setText(String.format(Locale.US, "%2d.  ", index + 1));
            titleView.setText(title);
            addView(ordinalView);
            addView(titleView);
            // The title index is used as the id, and the wrapping ShuffleViewItem copies it.
            setId(index);
            AndroidLayoutUtil.setPaddingDips(this, 15);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // Get a hint as to the drag event, your motion started here in the item, pass it on through
            processingDrag = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            return true;
        }

        @Override
        public String toString() {
            return getId() + " [" + titleView.getText() + "] ";
        }
    }
}
