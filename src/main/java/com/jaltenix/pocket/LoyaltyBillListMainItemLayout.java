/*
 * Wraps a single send button: addView captures the child with the sendButton id, setSendButton
 * routes its clicks to onSendClicked, and that forwards this layout to Listener.onSend when a
 * listener is set.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class LoyaltyBillListMainItemLayout extends RelativeLayout {

	public interface Listener {
		void onSend(LoyaltyBillListMainItemLayout that);
	}

	public LoyaltyBillListMainItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyBillListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyBillListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyBillListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Read at click time, so setListener may come before or after inflation; with none set, clicks
	 * do nothing.
	 */
	Listener listener;
	
	SLVButton sendButton;

	void onSendClicked()
	{
		if (listener != null)
		{
			listener.onSend(this);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first; all ViewGroup addView overloads end in this form, so the inflated button is
		// found here.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.sendButton:
				setSendButton((SLVButton)child);
				break;
				
			default:
				break;
		}
	}

	public SLVButton getSendButton() {
		return sendButton;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setSendButton(SLVButton sendButton) {
		this.sendButton = sendButton;
		
		// Replaces any click listener the button already had.
		this.sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSendClicked();
			}
		});
	}

}
