/*
 * Keeps the title and description TextViews of a result row so callers can fill them: addView
 * stores each direct child whose id matches one of them. No listener or click handling exists
 * here.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class LoyaltyResultOKListHowToItemLayout extends RelativeLayout {

	public LoyaltyResultOKListHowToItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyResultOKListHowToItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyResultOKListHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyResultOKListHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	TextView titleTextView;
	TextView descriptionTextView;

	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first; all ViewGroup addView overloads end in this form, so inflated children are
		// caught. Children with other ids are attached but not kept.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.titleTextView:
				setTitleTextView((TextView)child);
				break;
			case R.id.descriptionTextView:
				setDescriptionTextView((TextView)child);
				break;
			default:
				break;
		}
	}

	public TextView getDescriptionTextView() {
		return descriptionTextView;
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}

	/**
	 * Only stores the view under the field name; nothing is attached to it.
	 */
	public void setDescriptionTextView(TextView txtDescription) {
		this.descriptionTextView = txtDescription;
	}

	public void setTitleTextView(TextView txtTitle) {
		this.titleTextView = txtTitle;
	}
	
}
