/*
 * A list-row layout that keeps references to its selection ImageView and its address TextView as
 * they are added. Rows are filled through the getters, which return null until the child with the
 * matching id has been added.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class LoyaltyBasketSendListItemLayout extends RelativeLayout {
	
	public LoyaltyBasketSendListItemLayout(Context context) {
		super(context);
	}

	public LoyaltyBasketSendListItemLayout(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyBasketSendListItemLayout(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LoyaltyBasketSendListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// Only direct children are checked, by id; other children are kept but not recorded, and a
		// matching child of the wrong type fails its cast.
		int id=child.getId();
		switch(id) {	    	
	    	case R.id.selectedImageView:
		    	setSelectedImageView((ImageView) child);
		    	break;
	    	case R.id.addressTextView:
		    	setAddressTextView((TextView) child);
		    	break;
		}
	}

	public TextView getAddressTextView() {
		return addressTextView;
	}

	public ImageView getSelectedImageView() {
		return selectedImageView;
	}

	public void setAddressTextView(TextView addressTextView) {
		this.addressTextView = addressTextView;
	}

	public void setSelectedImageView(ImageView imageView) {
		this.selectedImageView = imageView;
	}

	ImageView selectedImageView;
	TextView addressTextView;

}
