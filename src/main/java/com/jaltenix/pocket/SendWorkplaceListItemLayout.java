/*
 * A workplace list row that captures its name, address and selection-mark views as they are added,
 * so code that fills the row can use the getters instead of searching.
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

public class SendWorkplaceListItemLayout extends RelativeLayout {
	/**
	 * Null until the matching child is added through addView or set through its setter.
	 */
	TextView nameView;
	TextView addressView;
	ImageView selectedImageView;
	
	public SendWorkplaceListItemLayout(Context context) {
		super(context);
	}
	
	public SendWorkplaceListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SendWorkplaceListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public SendWorkplaceListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Matches only direct children by id; a view with one of these ids nested deeper is not found,
	 * and its getter returns null. A matched child of another type fails the cast.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		switch (child.getId()) {
			case R.id.nameView:
				setNameView((TextView)child);
				break;
			case R.id.addressView:
				setAddressView((TextView)child);
				break;
				
			case R.id.selectedImageView:
				setSelectedImageView((ImageView) child);
				break;
			default:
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
	
	public ImageView getSelectedImageView() {
		return selectedImageView;
	}
	
	public void setSelectedImageView(ImageView selectedImageView) {
		this.selectedImageView = selectedImageView;
	}
	
	public void setNameView(TextView nameView) {
		this.nameView = nameView;
	}
}
