/*
 * A list-row layout that keeps references to five child views as they are added: summary,
 * reference, title and points TextViews and a product ImageView. Rows are filled through the
 * getters instead of repeated id lookups, and each getter returns null until its child has been
 * added.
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

public class LoyaltyBasketListItemLayout extends RelativeLayout {
	
	public LoyaltyBasketListItemLayout(Context context) {
		super(context);
	}

	public LoyaltyBasketListItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public LoyaltyBasketListItemLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LoyaltyBasketListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index,
			ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// Only children added directly to this layout pass through here, so views nested inside
		// another child container are not recorded. A child whose id matches but whose type does
		// not fails its cast.
		int id=child.getId();
		switch(id) {	    	
	    	case R.id.summaryView:
		    	setSummaryView((TextView) child);
		    	break;
	    	case R.id.referenceView:
		    	setReferenceView((TextView) child);
		    	break;
	    	case R.id.titleView:
		    	setTitleView((TextView) child);
		    	break;
	    	case R.id.productImageView:
		    	setProductImageView((ImageView) child);
		    	break;
	    	case R.id.pointsTextView:
		    	setPointsTextView((TextView) child);
		    	break;
		}
	}

	public TextView getPointsTextView() {
		return pointsTextView;
	}

	public ImageView getProductImageView() {
		return productImageView;
	}

	public TextView getReferenceView() {
		return referenceView;
	}

	public TextView getSummaryView() {
		return summaryView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setPointsTextView(TextView pointsTextView) {
		this.pointsTextView = pointsTextView;
	}

	public void setProductImageView(ImageView productImageView) {
		this.productImageView = productImageView;
	}

	public void setReferenceView(TextView referenceView) {
		this.referenceView = referenceView;
	}

	public void setSummaryView(TextView summaryView) {
		this.summaryView = summaryView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	/**
	 * Each field is written only by its setter, which addView calls; a later child with the same
	 * id replaces the earlier reference.
	 */
	TextView summaryView;
	TextView titleView;
	TextView referenceView;
	ImageView productImageView;
	TextView pointsTextView;

}
