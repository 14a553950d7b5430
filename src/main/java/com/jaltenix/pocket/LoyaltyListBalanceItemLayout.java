/*
 * Keeps a reference to the balance TextView so callers can set its text: addView looks for a
 * nested RelativeLayout child and finds the balance view inside it by id. No listener or click
 * handling exists here.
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

public class LoyaltyListBalanceItemLayout extends RelativeLayout {

	public LoyaltyListBalanceItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyListBalanceItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyListBalanceItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyListBalanceItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	TextView balanceTextView;
	

	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first so the child is attached before its id is checked.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.relativeLayout:
				// The balance view is not a direct child; it must sit in the container with the
				// relativeLayout id, otherwise the getter keeps returning null.
				RelativeLayout container = (RelativeLayout)child;
				setBalanceTextView((TextView)container.findViewById(R.id.balanceTextView));
				break;
				
			default:
				break;
		}
	}

	public TextView getBalanceTextView() {
		return balanceTextView;
	}

	public void setBalanceTextView(TextView balanceTextView) {
		this.balanceTextView = balanceTextView;
	}

}
