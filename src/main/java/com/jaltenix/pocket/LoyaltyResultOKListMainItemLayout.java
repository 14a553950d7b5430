/*
 * Wraps a relative layout holding an OK and a Cancel button and turns their clicks into callbacks
 * on one listener that receives this layout. As children are added, usually while the layout is
 * inflated, the addView override finds the two buttons by id and passes them to the setters. Each
 * setter stores its button and installs a click handler that calls the matching fire method. The
 * fire methods read the listener at click time, so setListener may come before or after the
 * buttons are bound, and with no listener a click does nothing.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

@SuppressLint("NewApi")
public class LoyaltyResultOKListMainItemLayout extends RelativeLayout {
	public interface LoyaltyItemListener {
		void onOkClicked(LoyaltyResultOKListMainItemLayout layout);
		void onCancelClicked(LoyaltyResultOKListMainItemLayout layout);
	}
	
	SLVButton okButton;
	SLVButton cancelButton;
	LoyaltyItemListener listener;
	
	public LoyaltyResultOKListMainItemLayout(Context context) {
		super(context);
	}

	public LoyaltyResultOKListMainItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoyaltyResultOKListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyResultOKListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Passes this layout so that a listener shared by several list rows can tell which row was
	 * confirmed.
	 */
	void fireOkClicked() {
		if (listener != null) {
			listener.onOkClicked(LoyaltyResultOKListMainItemLayout.this);
		}
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// Only direct children are checked, and a child with either id must be an SLVButton or the
		// cast throws.
		switch (child.getId()) {
			case R.id.cancelButton: setCancelButton((SLVButton) child);
				break;
			case R.id.okButton: setOKButton((SLVButton) child);
			  break;
		}
	}
	
	void fireCancelClicked() {
		if (listener != null) {
			listener.onCancelClicked(LoyaltyResultOKListMainItemLayout.this);
		}
	}

	public SLVButton getCancelButton() {
		return cancelButton;
	}

	public SLVButton getOKButton() {
		return okButton;
	}
	
	/**
	 * Replaces any click handler already on the button; the same holds for setOKButton.
	 */
	public void setCancelButton(SLVButton cancelButton) {
		this.cancelButton = cancelButton;
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireCancelClicked();
			}
		});
	}

	
	public void setListener(LoyaltyItemListener listener) {
		this.listener = listener;
	}

	public void setOKButton(SLVButton okButton) {
		this.okButton = okButton;
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireOkClicked();
			}
		});
	}

}
