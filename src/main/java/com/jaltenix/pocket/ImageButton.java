/*
 * An SLVButton that keeps references to its image child and its selection-indicator child as they
 * are added. Either reference stays null until a child with the matching id arrives.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltenix.be.R;

public class ImageButton extends SLVButton {
	
	public ImageButton(Context context) {
		super(context);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// The image child must be an ImageView or the cast fails; the selected child may be any
		// View, so it is stored uncast.
		int id=child.getId();
		switch(id) {	    	
	    	case R.id.imageView:
		    	setImageView((ImageView) child);
		    	break;
	    	case R.id.selectedView:
		    	setSelectedView(child);
		    	break;
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public View getSelectedView() {
		return selectedView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setSelectedView(View view) {
		this.selectedView = view;
	}

	ImageView imageView;
	View selectedView;

}
