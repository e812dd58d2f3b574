/*
 * Shows an abbreviated form of its text and, when the short form differs from the full text, swaps
 * between the two on each click. The constructor reads the custom length attribute to pick one of
 * three cut rules, stores the result in shortText beside initialText, shows the short form and
 * then attaches the click listener. setInitialText repeats that sequence but always uses the
 * sentence rule. The shortened flag, shared with the listener, records which form is on screen.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvenix.util.StringUtil;

/**
 * Used to display long strings of text that should be abbreviated. If a click ensues, the entire text
 * is display. In effect, a toggle of more/less
 *
 */
public class AppCompatMoreLessTextView extends MyAppTextView implements AttrNamespace {
    /**
     * Attribute values from 1 up to this bound count sentences, and larger values count
     * characters.
     */
    private static final int sentenceBreak = 20; //don't try to interpret the attribute as a sentence count if > 20 -- it is a max length
    private static final int maxConversion = 80; // if length is > 80, then a default is -10 length;
    private int maxSentences;
    private String shortText;
    public static final String MORE_STRING = " ...more...";
    private String initialText;

    private boolean shortened;

    public AppCompatMoreLessTextView(Context context) {
        this(context, null);
    }

    public AppCompatMoreLessTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxSentences = 1;
        this.initialText = super.getText().toString();
        int startingLength = 0;
        if (attrs != null) {
            // A missing attribute or a value of 0 selects the default rule below.
            startingLength = attrs.getAttributeIntValue(NAMESPACE_CUSTOM, ATTR_LENGTH, 0);
        }

        final int stringLength = initialText.length();
        if (startingLength == 0) {
            if (stringLength > maxConversion) {
                // Example: a 100-character text keeps its first 90 characters and gets MORE_STRING
                // appended.
                this.shortText = initialText.substring(0, stringLength - 10 ) + MORE_STRING;
            }else{
                this.shortText = initialText;
            }
        }else if (startingLength <= sentenceBreak) {
            this.maxSentences = startingLength;
            this.computeShortSentenceText();
        } else {
            if (stringLength <= startingLength) {
                this.shortText = initialText;
            } else {
                // Example: a length of 40 on a 100-character text keeps characters 0 to 39.
                this.shortText = initialText.substring(0, startingLength) + MORE_STRING;
            }
        }

        this.setText(this.shortText);
        this.shortened = true;
        this.setListenerIfNeeded();
    }

    private void setListenerIfNeeded() {
        // The listener is attached only when there is something to expand, so a text that was not
        // cut gets no click behaviour.
        if ( !StringUtil.isEquals( this.shortText, this.initialText )) {
            this.shortened = true;
            this.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (shortened) {
                        shortened = false;
                        setText(initialText);
                    } else {
                        setText(shortText);
                        shortened = true;
                    }
                }
            });
        }
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
        this.computeShortSentenceText();
        this.setText(this.shortText);
        this.shortened = true;
        this.setListenerIfNeeded();
    }

    private void computeShortSentenceText() {
        StringBuilder sb = new StringBuilder();
        char[] chars = initialText.toCharArray();
        int sentenceCount = 0;
        int index = 0;
        for (char c : chars) {
            if (c == '.') {
                sentenceCount++;
                sb.append(c);
                if (sentenceCount >= maxSentences) {
                  // MORE_STRING is appended only when at least MORE_STRING.length() characters
                  // follow the period. On a 50-character text, a period at index 10 passes because
                  // 10 <= 38, and one at index 45 does not.
                  if (index <= chars.length - MORE_STRING.length() - 1) {
                     shortText = sb.toString() + MORE_STRING;
                  } else {
                     shortText = sb.toString();
                  }
                  return;
                }
            } else {
                sb.append(c);
            }
            index++;
        }
        // With fewer periods than maxSentences the whole text is kept, so shortText matches
        // initialText.
        shortText = sb.toString();
    }

    public void setMaxSentences(int maxSentences) {
        // Only shortText is recomputed; setText is not called here, so the view keeps showing its
        // current text.
        this.maxSentences = maxSentences;
        this.computeShortSentenceText();
    }

}
