/*
 * A button-style list item that reports taps: the two-argument constructor installs a click
 * handler which passes this item to Listener.onItemClicked when a listener has been set.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoyaltyListCompactHowToItemLayout extends SLVButton {

	public interface Listener {
		void onItemClicked(LoyaltyListCompactHowToItemLayout that);
	}

	public LoyaltyListCompactHowToItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyListCompactHowToItemLayout(Context context, AttributeSet attrs)
	{
		// Only this constructor, the one the framework calls when inflating from XML, wires the
		// click handler; the listener field is read at click time, so it can be set later.
		super(context, attrs);
		
		final LoyaltyListCompactHowToItemLayout self = this;
		
		this.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null) {
					listener.onItemClicked(self);
				}
			}
		});
	}

	public LoyaltyListCompactHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyListCompactHowToItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	Listener listener;
	
	/**
	 * Replaces the single listener; passing null makes clicks do nothing.
	 */
	public void setOnExpandButtonClickedListenerer(Listener listener) {
		this.listener = listener;
	}
}
