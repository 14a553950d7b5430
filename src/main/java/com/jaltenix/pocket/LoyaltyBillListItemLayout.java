/*
 * Holds a bill row's image view and editable total: addView picks both out by id as direct
 * children, and setBillTotalText binds the total field through NavigationController so its done
 * action sends the current text to Listener.onTotalChanged. The image view is only stored for
 * callers that fetch it through the getter.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class LoyaltyBillListItemLayout extends RelativeLayout {

	public interface Listener {
		void onTotalChanged(LoyaltyBillListItemLayout that, String value);
	}

	public LoyaltyBillListItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyBillListItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyBillListItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyBillListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null until setListener; the bound runnable checks it when it fires, not when it is bound.
	 */
	Listener listener;
	ImageView billImageView;
	
	EditText billTotalText;

	
	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first so the child is attached; every ViewGroup addView overload ends here, so
		// inflated children are caught.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.billImageView:
				setBillImageView((ImageView)child);
				break;
			case R.id.billTotalText:
				setBillTotalText((EditText)child);
				break;
				
			default:
				break;
		}
	}

	public ImageView getBillImageView() {
		return billImageView;
	}

	public EditText getBillTotalText() {
		return billTotalText;
	}

	/**
	 * Only stores the view; no handler is attached to it.
	 */
	public void setBillImageView(ImageView receiptImageView) {
		this.billImageView = receiptImageView;
	}

	public void setBillTotalText(final EditText billTotalText) {
		this.billTotalText = billTotalText;
		
		// The runnable reads billTotalText when run, so the reported text is the field's value at
		// the done action.
		NavigationController.bindSearchField(this, billTotalText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener != null)
				{
					listener.onTotalChanged(LoyaltyBillListItemLayout.this, billTotalText.getText().toString());
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

}
