/*
 * A RelativeLayout that acts as a button: it fades to half alpha while pressed or when disabled,
 * and calls performClick when a touch is released inside its bounds. dispatchTouchEvent picks the
 * highlight state for each event, passes the event on and always claims it, so the rest of the
 * gesture keeps arriving. onTouchEvent then detects the release. The clickable flag is forced off
 * even after setOnClickListener, which would otherwise turn it on.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SLVButton extends RelativeLayout {
	public enum ButtonState {
		Normal(0),
		Highlighted(1);
		
		int value;
		
		ButtonState(int initValue) {
			value = initValue;
		}
		
		public int intValue() {
			return value;
		}
		
		/**
		 * Maps 0 to Normal and every other value to Highlighted.
		 */
		static public ButtonState parse(int value) {
			if (value == Normal.intValue()) {
				return Normal;
			} else {
				return Highlighted;
			}
		}
		
		static public int getCount() {
			return 2;
		}
	}
	
	/**
	 * Set on ACTION_DOWN when the press lands on a nested SLVButton; while it is set, move events
	 * leave this button unhighlighted so only the inner one reacts.
	 */
	boolean childTouched;
	
	protected void applyState(ButtonState state) {
		setAlpha(state == ButtonState.Highlighted ? 0.5f : 1.0f);
	}
	
	protected void applyEnabledAlpha(boolean enabled) {
		setAlpha(enabled ? 1.0f : 0.5f);
	}
	
	/**
	 * Uses this view's local coordinates and strict bounds, so a touch exactly on a child's edge
	 * misses. Returns the first match in child order, or null.
	 */
	View findChildAt(float x, float y) {
		int childCount = getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			
			float left = child.getX();
			float top = child.getY();
			
			if (x > left && x < left + child.getWidth() && y > top && y < top + child.getHeight()) {
				return child;
			}
		}
		
		return null;
	}
	
	protected boolean onTapInside(int x, int y) {
		return performClick();
	}
	
	public SLVButton(Context context) {
		super(context);
	}
	
	public SLVButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SLVButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public SLVButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			// Highlight unless the touch started on a nested SLVButton.
			ButtonState newState = ButtonState.Normal;
			// Any action other than DOWN or MOVE, such as UP or CANCEL, keeps Normal, which clears
			// the highlight when the gesture ends.
			int action = event.getActionMasked();
			
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					childTouched = findChildAt(event.getX(), event.getY()) instanceof SLVButton;
					
					if (!childTouched) {
						newState = ButtonState.Highlighted;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (!childTouched) {
						Rect touchRect = new Rect();
						getHitRect(touchRect);
						// The hit rect is in parent coordinates; moving it to 0,0 makes it
						// comparable with the event's local x and y, so (100,50,300,150) becomes
						// (0,0,200,100).
						touchRect.offsetTo(0, 0);
						if (touchRect.contains((int) event.getX(), (int) event.getY())) {
							newState = ButtonState.Highlighted;
						}
					}
				default:
					break;
			}
			
			applyState(newState);
		}
		
		super.dispatchTouchEvent(event);
		
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		setClickable(false);
		// Re-applies the alpha for the current enabled state on every layout.
		setEnabled(isEnabled());
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			int action = event.getActionMasked();
			
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					int touchX = (int) event.getX();
					int touchY = (int) event.getY();
					
					Rect hitRect = new Rect();
					getHitRect(hitRect);
					hitRect.offsetTo(0, 0);
					
					if (hitRect.contains(touchX, touchY)) {
						onTapInside(touchX, touchY);
					}
				default:
					break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setClickable(boolean clickable) {
		// Ignores the argument, so a call from setOnClickListener cannot turn clickable on.
		super.setClickable(false);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		applyEnabledAlpha(enabled);
	}
}
