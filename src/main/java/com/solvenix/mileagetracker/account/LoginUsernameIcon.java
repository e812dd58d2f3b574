/*
 * Image view that always shows the mail-outline drawable, whether it is created in code or
 * inflated from layout XML.
 */
package com.solvenix.mileagetracker.account;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;

public class LoginUsernameIcon extends AppCompatImageView {
    public LoginUsernameIcon(Context context) {
        this(context,null);
    }

    public LoginUsernameIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_mail_outline_white_24dp);
    }
}
