/*
 * Shows one attachment as a grey row with its name in bold and a delete icon at the end. setText
 * stores the attachment's Uri along with its label. The delete icon hands that Uri to the
 * RemoveAttachmentDelegate installed by setDeleteDelegate.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;

public class IssueReporterAttachmentEntryView  extends LinearLayout  implements AttrNamespace
{
    private MyAppTextView      nameTextView;
    private AppCompatImageView deleteAttachmentIcon;
    private Uri                uri;


    public IssueReporterAttachmentEntryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LinearLayout nameHolder = new LinearLayout(context);
        nameHolder.setOrientation(HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        nameTextView = new MyAppTextView(context);
        nameTextView.setTextColor(Color.BLACK);
        nameTextView.setTypeface(null, Typeface.BOLD);
        deleteAttachmentIcon = new AppCompatImageView(context);
        deleteAttachmentIcon.setImageResource(R.drawable.ic_clearable_search_cancel_text);
        // Weight 1 lets the name take all the width the icon leaves.
        nameHolder.addView(nameTextView,
                           new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            1.0f));
        nameHolder.addView(deleteAttachmentIcon);
        nameHolder.setBackgroundColor(Color.LTGRAY);
        addView(nameHolder);
        // The row gets 10 dip padding on every side; the entry itself gets 10 dip left and right
        // and 5 dip top and bottom.
        AndroidLayoutUtil.setPaddingDips(nameHolder, 10);
        // The layout preview shows placeholder text with no Uri.
        if (isInEditMode()) {
            setText(null,"Sample Text");
        }
        AndroidLayoutUtil.setPaddingDips(this, 10, 5, 10, 5);
    }

    public IssueReporterAttachmentEntryView(Context context)
    {
        this(context, null);
    }

    public void setText(Uri uri, String name)
    {
        this.uri = uri;
        nameTextView.setText(name);
    }
    public void setDeleteDelegate(final RemoveAttachmentDelegate delegate)
    {
        deleteAttachmentIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The Uri is read at click time, so a later setText changes which attachment is
                // removed.
                delegate.removeAttachment(uri);
            }
        });
    }
    public void setTextColor(int color)
    {
        // Replaces the black set in the constructor.
        nameTextView.setTextColor(color);
    }

    public interface RemoveAttachmentDelegate
    {
        public void removeAttachment(Uri uri);
    }
}
