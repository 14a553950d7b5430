/*
 * An SLVButton that tracks its own selected flag and shows it by setting a shared selected
 * drawable as the background, or by clearing the background when unselected.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.jaltenix.be.R;

public class ToolbarButton extends SLVButton {
	/**
	 * Loaded once from whichever context asks first, then reused by every ToolbarButton.
	 */
	static Drawable selectedDrawable;
	
	static Drawable loadSelectedDrawable(Context context) {
		if (selectedDrawable == null) {
			selectedDrawable = ContextCompat.getDrawable(context, R.drawable.selected);
		}
		return selectedDrawable;
	}
	
	/**
	 * Replaces View's selection state; the override does not call super.setSelected, so drawable
	 * state lists do not see it.
	 */
	boolean selected;
	
	public ToolbarButton(Context context) {
		super(context);
	}
	
	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ToolbarButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public ToolbarButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean value) {
		// Starts false, so setSelected(false) on a new button returns here and keeps any
		// background set in the layout.
		if (selected == value) {
			return;
		}
		
		selected = value;
		
		setBackground(value ? loadSelectedDrawable(getContext()) : null);
	}
}
