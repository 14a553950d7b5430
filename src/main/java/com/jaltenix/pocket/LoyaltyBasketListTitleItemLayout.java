/*
 * A RelativeLayout subclass with no behavior beyond its constructors, which only pass their
 * arguments to the superclass, giving title rows a type of their own.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LoyaltyBasketListTitleItemLayout extends RelativeLayout {
	
	public LoyaltyBasketListTitleItemLayout(Context context) {
		super(context);
	}

	public LoyaltyBasketListTitleItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public LoyaltyBasketListTitleItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LoyaltyBasketListTitleItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
