/*
 * A list-row layout that keeps references to its name and address TextViews as they are added, so
 * code that fills the row can reach them through the getters. A field stays null until a child
 * with the matching id is added.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class CallRetailerListItemLayout extends RelativeLayout {
	
	public CallRetailerListItemLayout(Context context) {
		super(context);
	}

	public CallRetailerListItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public CallRetailerListItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CallRetailerListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// Only direct children are checked, by id; children with other ids are kept but not
		// recorded, and a matching child that is not a TextView fails the cast.
		int id=child.getId();
		switch(id) {	    	
	    	case R.id.nameView:
		    	setNameView((TextView) child);
		    	break;
	    	case R.id.addressView:
		    	setAddressView((TextView) child);
		    	break;
		}
	}

	public TextView getAddressView() {
		return addressView;
	}

	public TextView getNameView() {
		return nameView;
	}

	public void setAddressView(TextView addressView) {
		this.addressView = addressView;
	}

	public void setNameView(TextView nameView) {
		this.nameView = nameView;
	}

	TextView addressView;


	TextView nameView;

}
