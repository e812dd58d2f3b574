/*
 * Vertical container for attachment entries; in the layout preview it fills itself with three
 * sample rows.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class IssueReporterOtherAttachment extends LinearLayout
{
    public IssueReporterOtherAttachment(Context context)
    {
        // Passes null attributes straight to LinearLayout, so this form sets neither vertical
        // orientation nor preview rows.
        super(context, null);
    }

    public IssueReporterOtherAttachment(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        if (isInEditMode() ) {
            int count = 3;
            for (int i =0; i < count; i++) {
                IssueReporterAttachmentEntryView nameHolder =
                        new IssueReporterAttachmentEntryView(context);
                // The sample labels run from "Attachment 1" to "Attachment 3".
                nameHolder.setText(null,"Attachment " + (i+1));
                addView(nameHolder);
            }
        }

    }
}
