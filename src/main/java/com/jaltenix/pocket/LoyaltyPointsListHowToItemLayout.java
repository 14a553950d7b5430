/*
 * Gives the how-to row its own view class with no behaviour beyond RelativeLayout.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * All four constructors only pass their arguments on, so XML attributes and styles apply as for a
 * plain RelativeLayout.
 */
public class LoyaltyPointsListHowToItemLayout extends RelativeLayout {

	public LoyaltyPointsListHowToItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyPointsListHowToItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyPointsListHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyPointsListHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
