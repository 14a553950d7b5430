/*
 * Handles the add-points and cancel buttons of the not-enough-points row: addView picks both out
 * as direct children by id, each setter attaches a click handler, and the handlers forward this
 * layout to Listener.onAddPoints or onCancel when a listener is set. The listener is read per
 * click, so it may be set before or after inflation.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class LoyaltyResultNotEnoughPointsListMainItemLayout extends RelativeLayout {

	public interface Listener {
		void onAddPoints(LoyaltyResultNotEnoughPointsListMainItemLayout that);
		void onCancel(LoyaltyResultNotEnoughPointsListMainItemLayout that);
	}

	public LoyaltyResultNotEnoughPointsListMainItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyResultNotEnoughPointsListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyResultNotEnoughPointsListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyResultNotEnoughPointsListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null means clicks on either button are ignored.
	 */
	Listener listener;
	
	SLVButton addPointsButton;
	SLVButton cancelButton;

	void onAddPoints()
	{
		if (listener != null)
		{
			listener.onAddPoints(this);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first so the child is attached; every ViewGroup addView overload ends here, so
		// inflated buttons are found.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.addPointsButton:
				setAddPointsButton((SLVButton)child);
				break;
			case R.id.cancelButton:
				setCancelButton((SLVButton)child);
				break;
			default:
				break;
		}
	}

	void onCancel()
	{
		if (listener != null)
		{
			listener.onCancel(this);
		}
	}
	
	public SLVButton getAddPointsButton() {
		return addPointsButton;
	}

	public SLVButton getCancelButton() {
		return cancelButton;
	}

	public void setAddPointsButton(SLVButton addPointsButton) {
		this.addPointsButton = addPointsButton;
		
		// Replaces any click listener the button had; clicks go through onAddPoints so the null
		// check stays in one place.
		this.addPointsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddPoints();
			}
		});
	}

	public void setCancelButton(SLVButton cancelButton) {
		this.cancelButton = cancelButton;
		
		// Clicks go through onCancel for the same single null check.
		this.cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

}
