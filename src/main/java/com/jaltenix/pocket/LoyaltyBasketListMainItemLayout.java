/*
 * A list-row layout holding the OK and add buttons and a balance TextView, which forwards button
 * clicks to an ActionListener. Click handlers are installed when addView records each button.
 * Clicks pass through notifyOkClicked and notifyAddClicked, which drop the event while no listener
 * is set.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class LoyaltyBasketListMainItemLayout extends RelativeLayout {

	/**
	 * Both callbacks receive this row, so one listener shared across rows can tell which row was
	 * clicked.
	 */
	public static interface ActionListener {
		void onAddClicked(LoyaltyBasketListMainItemLayout view);
		void onOkClicked(LoyaltyBasketListMainItemLayout view);
	}

	public LoyaltyBasketListMainItemLayout(Context context) {
		super(context);
	}

	public LoyaltyBasketListMainItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public LoyaltyBasketListMainItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LoyaltyBasketListMainItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		int id=child.getId();
		switch(id) {	    	
	    	case R.id.okButton:
		    	setOKButton((SLVButton) child);
		    	break;
	    	case R.id.addButton:
		    	setAddButton((SLVButton) child);
		    	break;
	    	// The balance text sits inside a nested container, so it is looked up in that
	    	// container when the container itself is added; this needs the container's own
	    	// children to be present by then, or the field stays null.
	    	case R.id.relativeLayout:
	    		RelativeLayout container=(RelativeLayout) child;		    			    		
		    	setBalanceTextView((TextView) container.findViewById(R.id.balanceTextView));
		    	break;
		}
	}


	public SLVButton getAddButton() {
		return addButton;
	}

	public TextView getBalanceTextView() {
		return balanceTextView;
	}

	public SLVButton getOKButton() {
		return okButton;
	}

	public void setAddButton(SLVButton addButton) {
		this.addButton = addButton;
		
		// Setting a button replaces any click listener it already had, and the click handler stays
		// attached to that button even if another is set later.
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				notifyAddClicked();
			}
		});
	}

	public void setBalanceTextView(TextView balanceTextView) {
		this.balanceTextView = balanceTextView;
	}

	/**
	 * May be set or replaced at any time; clicks use whichever listener is current, and null stops
	 * notifications.
	 */
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void setOKButton(SLVButton okButton) {
		this.okButton = okButton;
		
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				notifyOkClicked();
			}
		});
	}
	
	void notifyOkClicked() {
		if (listener!=null) {
			listener.onOkClicked(this);
		}
	}
	
	void notifyAddClicked() {
		if (listener!=null) {
			listener.onAddClicked(this);
		}
	}
	
	TextView balanceTextView;
	SLVButton okButton;
	SLVButton addButton;
	
	ActionListener listener;

}
