/*
 * Hosts a selectable text view either nested in vertical and horizontal scroll views or placed
 * directly in this layout, and adds find-in-text on top of it. markMatchingText searches the plain
 * dataString with the case and whole-word flags, paints each hit with a background span and resets
 * searchMarker. findNext and findPrev then step through that occurrence list, starting from the
 * marker or from the user's current selection, and scroll the match into view. setSmoothScrolling
 * and setWrapped each rebuild the view tree from scratch, so whichever runs last decides the
 * nesting, and setWrapped relies on useScroller having been set first.
 */
package com.solvenix.support;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solvenix.milesfortax.R;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectable text view with search highlighting.
 * With the scroller enabled the layout is
 *   ScrollView
 *        HorizontalScrollView (if no wrap)
 *              TextView
 * without the scroller
 * LinearLayout
 *     TextView (match_parent when wrapped, wrap_content otherwise)
 */
public class ScrollingTextView extends LinearLayout implements AttrNamespace {
	
	public void makeToast(String message) {
		
	}

	/**
	 * The one text view that both layout methods move between the containers.
	 */
	private final MyAppTextView textView;
	/**
	 * Both scroll containers are reused on every rebuild, so they must be emptied before
	 * re-adding, because Android refuses to add a view that still has a parent.
	 */
	private HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
	private ScrollView scrollView = new ScrollView(getContext());
	private boolean wrapped;
	private boolean useScroller;
	private SpannableString spannableText;
	/**
	 * Plain text from setText; highlighting and removeMarkers always rebuild the display from this
	 * string.
	 */
	private String dataString;
	private String textToFind;
	private boolean matchCase;
	private boolean matchWord;
	/**
	 * Stays null until the first markMatchingText, and findNext and findPrev use that null to
	 * trigger marking lazily.
	 */
	private List<StringUtil.SearchMarkUp> occurrences;
	/**
	 * Index of the next match for findNext; findPrev decrements before use, so after showing match
	 * k the value is k+1 going forward or k going back.
	 */
	private int searchMarker;

	public ScrollingTextView(Context context) {
		this(context, null);
	}

	public ScrollingTextView(Context context, AttributeSet attrib) {
		super(context, attrib);
		textView = new MyAppTextView(context);
		textView.setTextIsSelectable(true);
		textView.setGravity(Gravity.TOP);
		scrollView.setFillViewport(true);
		horizontalScrollView.setFillViewport(true);
		AndroidLayoutUtil.setTextSizeFromDimension(textView,R.dimen.edit_drive_label_small);
		// The scroller layout is the default tree built by the constructor.
		setSmoothScrolling(true);
	}
	
	/**
	 * scroller will also allow horizontal scroll
	 * @param enable
	 */
	public void setSmoothScrolling(boolean enable) {
		useScroller = enable;
		// Detach everything first so the views can be re-parented below.
		removeAllViews();
		scrollView.removeAllViews();
		horizontalScrollView.removeAllViews();
		if(enable) {
			scrollView.setFillViewport(true);
			horizontalScrollView.setFillViewport(true);
			// The text goes inside the horizontal scroller, which goes inside the vertical one.
			scrollView.addView(horizontalScrollView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(scrollView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			horizontalScrollView.addView(textView);
		} else {
			addView(textView);
		}
	}
	
	/**
	 * Existing occurrences are not recomputed here, so their offsets refer to the old text until
	 * markMatchingText runs again.
	 */
	public void setText(String text) {
		dataString = text;
		textView.setText(text);
	}

	/**
	 * wrap = flows around to next line and does not scroll horizontally
	 * nowrap = does not flow and creates a horizontal scroll
	 */
	public void setWrapped(boolean wrap) {
		wrapped = wrap;
		removeAllViews();
		scrollView.removeAllViews();
		horizontalScrollView.removeAllViews();
		// A wrapped scroller layout drops the horizontal scroller and puts the text straight
		// inside the vertical one.
		if(useScroller) {
			if(wrap) {
				addView(scrollView);
				textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.addView(textView);
			} else {
				addView(scrollView);
				textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.addView(horizontalScrollView);
				horizontalScrollView.addView(textView);
			}
		} else {
			if(wrap) {
				textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				// Without a scroller, the TextView itself handles horizontal scrolling when not
				// wrapped.
				textView.setHorizontallyScrolling(false);
				textView.invalidate();
			addView(textView);
			} else {
				textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				textView.setHorizontallyScrolling(true);
				textView.invalidate();
				addView(textView);
			}
		}
	}

	public boolean isWrapped() {
		return wrapped;
	}

	public int getSelectionStart() {
		return textView.getSelectionStart();
	}
	
	public int getSelectionEnd() {
		return textView.getSelectionEnd();
	}

	public void bringPointIntoView(int globalStartOfMatch) {
		if(useScroller) {
			Layout layout = textView.getLayout();
			if(layout != null) {
				double lineNumber = layout.getLineForOffset(globalStartOfMatch);
				double lineHeight = textView.getLineHeight();
				scrollView.smoothScrollTo(0, (int)((lineNumber+0.5) * lineHeight) - scrollView.getHeight()/2);
			}
		} else {
			textView.bringPointIntoView(globalStartOfMatch);
		}
	}
	
	/**
	 * Returns the character offset under the current scroll position, taking the X scroll from
	 * whichever container scrolls horizontally in the active layout.
	 */
	public int getOffsetForPosition() {
		int results;
		if(useScroller) {
			if(wrapped) {
				results = textView.getOffsetForPosition(scrollView.getScrollX(), scrollView.getScrollY());
			} else {
				results = textView.getOffsetForPosition(horizontalScrollView.getScrollX(), scrollView.getScrollY());
			}
		} else {
			results = textView.getOffsetForPosition(textView.getScrollX(), textView.getScrollY());
		}
		return results;
	}

	public void setSizeFromDimension(int edit_drive_label_small) {
		AndroidLayoutUtil.setTextSizeFromDimension(textView, edit_drive_label_small);
	}

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public void setMatchWord(boolean matchWord) {
		this.matchWord = matchWord;
	}

	public void setTextToFind(String includeMatching) {
		textToFind = includeMatching;
		
	}

	public void resetMarker() {
		searchMarker = -1;
	}

	public List<StringUtil.SearchMarkUp> getOccurrences() {
		return occurrences;
	}

	public int getSearchMarker() {
		return searchMarker;
	}

	public void markMatchingText() {
		removeMarkers();
		// An empty or null search term leaves an empty occurrence list and plain text.
		if(textToFind != null && textToFind.length() > 0) {
			int colorHighlight = getResources().getColor(R.color.colorAccent);
			// Offsets come from dataString, so they line up with the SpannableString built from
			// the same string.
			occurrences = StringUtil.findOccurrences(dataString, textToFind, matchCase, matchWord);
			if(!occurrences.isEmpty()) {
				spannableText = new SpannableString(dataString);		   
				for(StringUtil.SearchMarkUp offsets:occurrences) {
				    BackgroundColorSpan span = new BackgroundColorSpan(colorHighlight);
				    spannableText.setSpan(span, offsets.start, offsets.stop, 33);
				}
				textView.setText(spannableText);
			} else {
				textView.setText(dataString);
			}
		} else {
			occurrences = new ArrayList<>();
			textView.setText(dataString);
		}
		// Zero makes the next findNext show the first match.
		searchMarker = 0;
	}

	private void removeMarkers() {
		if(occurrences != null && !occurrences.isEmpty()) {
			// This clears the same list object earlier returned by getOccurrences.
			occurrences.clear();
		}
		textView.setText(dataString);
	}

	public void findNext() {
		if(occurrences == null) markMatchingText();
		if(!occurrences.isEmpty()) {
			if(searchMarker < 0) searchMarker = 0;
			int selectionStart = textView.getSelectionStart();
			int selectionEnd = textView.getSelectionEnd();
			// A non-empty selection moves the marker to the first match starting at or after its
			// end; if none does, the marker is unchanged.
			if(selectionEnd > selectionStart) {
				textView.clearFocus();
				for(int k=0; k<occurrences.size(); k++) {
					if(occurrences.get(k).start >= selectionEnd) {
						searchMarker = k;
						break;
					}
				}
			}
			// For example, with 3 matches a marker of 3 wraps to 0, and the next call shows the
			// first match.
			if(searchMarker < occurrences.size()) {
				StringUtil.SearchMarkUp offsets = occurrences.get(searchMarker);
				textView.requestFocus();
				textView.bringPointIntoView(offsets.stop);
				searchMarker++;
			} else {
				searchMarker = 0;
				makeToast("press again to start from top");
			}
		}
	}

	public void findPrev() {
		if(occurrences == null) markMatchingText();
		if(occurrences.size() > 0) {
			//find current selection so user can move selection then search
			int selectionStart = textView.getSelectionStart();
			int selectionEnd = textView.getSelectionEnd();
			if(selectionEnd > selectionStart) {
				textView.clearFocus();
				for(int k=occurrences.size()-1; k>=0; k--) {
					// Picks the last match starting at or before the selection; the decrement
					// below then shows the one before it.
					if(occurrences.get(k).start <= selectionStart) {
						searchMarker = k;
						break;
					}
				}
			}
			// At zero the marker jumps to the list size, so the next call shows the last match.
			if(searchMarker > 0) {
				searchMarker--;
				StringUtil.SearchMarkUp offsets = occurrences.get(searchMarker);
				textView.requestFocus();
				textView.bringPointIntoView(offsets.start);
			} else {
				searchMarker = occurrences.size();
				makeToast("press again to start from end");
			}
		}
	}
	
	public void clearMarkers() {
		// The position is captured before the text is reset.
		final int offset = getOffsetForPosition();
		removeMarkers();
		textView.setText(dataString);
		textView.requestFocus();
		// Posting runs the scroll after the new text has been laid out.
		textView.post(new Runnable() {
			@Override
			public void run() {
				textView.bringPointIntoView(offset);
			}
		});
		
	}

}
