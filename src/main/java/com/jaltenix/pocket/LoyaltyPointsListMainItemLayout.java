/*
 * Handles the photo choice row: addView picks out the take-photo and select-photo buttons as
 * direct children by id, each setter attaches a click handler, and the handlers forward this
 * layout to Listener.onTakePhoto or onSelectPhoto when a listener is set. The listener is read per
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

public class LoyaltyPointsListMainItemLayout extends RelativeLayout {

	public interface Listener {
		void onTakePhoto(LoyaltyPointsListMainItemLayout that);
		void onSelectPhoto(LoyaltyPointsListMainItemLayout that);
	}

	public LoyaltyPointsListMainItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyPointsListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyPointsListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyPointsListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null means clicks on either button are ignored.
	 */
	Listener listener;
	
	SLVButton takePhotoButton;
	SLVButton selectPhotoButton;

	void onTakePhoto()
	{
		if (listener != null)
		{
			listener.onTakePhoto(this);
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
			case R.id.selectPhotoButton:
				setSelectPhotoButton((SLVButton)child);
				break;
			case R.id.takePhotoButton:
				setTakePhotoButton((SLVButton)child);
				break;
			default:
				break;
		}
	}

	void onSelectPhoto()
	{
		if (listener != null)
		{
			listener.onSelectPhoto(this);
		}
	}
	
	public SLVButton getSelectPhotoButton() {
		return selectPhotoButton;
	}

	public SLVButton getTakePhotoButton() {
		return takePhotoButton;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setSelectPhotoButton(SLVButton selectPhotoButton) {
		this.selectPhotoButton = selectPhotoButton;
		
		// Replaces any click listener the button had; clicks go through onSelectPhoto so the null
		// check stays in one place.
		this.selectPhotoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSelectPhoto();
			}
		});
	}

	public void setTakePhotoButton(SLVButton takePhotoButton) {
		this.takePhotoButton = takePhotoButton;
		
		// Clicks go through onTakePhoto for the same single null check.
		this.takePhotoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTakePhoto();
			}
		});
	}

}
