/*
 * Image view that starts out showing the open-lock drawable; the one-argument constructor
 * delegates with null attributes so both constructors set it.
 */
package com.solvenix.mileagetracker.account;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;

public class LoginPasswordIcon extends AppCompatImageView {

	public LoginPasswordIcon(Context context) {
		this(context, null);
	}

	public LoginPasswordIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.ic_lock_open_white_24dp);
	}
}
