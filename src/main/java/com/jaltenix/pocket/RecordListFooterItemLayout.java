/*
 * Binds the action buttons of a record footer and turns each button's click into its own callback
 * on one FooterButtonListener, passing the footer. The buttons sit in two rows. When a row with id
 * linearLayout or linearLayout2 is added, addView looks up its buttons inside it and calls the
 * matching setters, which store each button and install a click handler. Getters return null until
 * the row holding that button has been added. Every handler reads the listener when clicked, so
 * setListener can come before or after binding.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

@SuppressLint("NewApi")
public class RecordListFooterItemLayout extends RelativeLayout {
	public interface FooterButtonListener {
		void onFavoriteClicked(RecordListFooterItemLayout layout);
		void onWorkplaceClicked(RecordListFooterItemLayout layout);
		void onLoyaltyClicked(RecordListFooterItemLayout layout);
		void onRetailerClicked(RecordListFooterItemLayout layout);
		void onGuideClicked(RecordListFooterItemLayout layout);
		void onCertificationClicked(RecordListFooterItemLayout layout);
	}
	
	SLVButton favoriteButton;
	SLVButton workplaceButton;
	SLVButton loyaltyButton;
	SLVButton retailerButton;
	SLVButton guideButton;
	SLVButton certificationButton;
	
	FooterButtonListener listener;
	
	public RecordListFooterItemLayout(Context context) {
		super(context);
	}

	public RecordListFooterItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordListFooterItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RecordListFooterItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * LayoutInflater inflates a row's own children before adding the row here, so findViewById can
	 * already reach the buttons inside it.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		LinearLayout linearLayout;
		switch (child.getId()) {
			case R.id.linearLayout: {
				linearLayout = (LinearLayout) child;
				
				// Favourite and workplace are required in the first row: their setters use the
				// button without a null check, so an absent one throws.
				SLVButton favoriteButton = (SLVButton) linearLayout.findViewById(R.id.favoriteButton);
				setFavoriteButton(favoriteButton);

				SLVButton workplaceButton = (SLVButton) linearLayout.findViewById(R.id.workplaceButton);
				setWorkplaceButton(workplaceButton);
				
				SLVButton loyaltyButton = (SLVButton) linearLayout.findViewById(R.id.loyaltyButton);
				// Loyalty and retailer are optional and skipped when absent.
				if (loyaltyButton != null) {
					setLoyaltyButton(loyaltyButton);
				}

				SLVButton retailerButton = (SLVButton) linearLayout.findViewById(R.id.retailerButton);
				if (retailerButton != null) {
					setRetailerButton(retailerButton);
				}
			}
			break;
			
			case R.id.linearLayout2: {
				linearLayout = (LinearLayout) child;
				
				// The retailer button may sit in either row; if both rows hold one, the row added
				// last owns the field, since the setter overwrites it.
				SLVButton retailerButton = (SLVButton) linearLayout.findViewById(R.id.retailerButton);
				if (retailerButton != null) {
					setRetailerButton(retailerButton);
				}

				// Guide and certification are required in the second row, because their setters
				// use the button without a null check.
				SLVButton guideButton = (SLVButton) linearLayout.findViewById(R.id.guideButton);
				setGuideButton(guideButton);
				
				SLVButton certificationButton = (SLVButton) linearLayout.findViewById(R.id.certificationButton);
				setCertificationButton(certificationButton);
			}
			break;
		}
	}
	
	public SLVButton getCertificationButton() {
		return certificationButton;
	}
	
	public SLVButton getFavoriteButton() {
		return favoriteButton;
	}
	
	public SLVButton getGuideButton() {
		return guideButton;
	}
	
	public SLVButton getLoyaltyButton() {
		return loyaltyButton;
	}
	
	public SLVButton getRetailerButton() {
		return retailerButton;
	}
	
	public SLVButton getWorkplaceButton() {
		return workplaceButton;
	}
	
	/**
	 * Every setter follows this pattern: store the button, then set a click handler that replaces
	 * any earlier one and calls the matching listener method only when a listener is set.
	 */
	public void setCertificationButton(SLVButton certificationButton) {
		this.certificationButton = certificationButton;
		
		final RecordListFooterItemLayout footer = this;
		
		certificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCertificationClicked(footer);
			}
		});
	}
	
	public void setFavoriteButton(SLVButton favoriteButton) {
		this.favoriteButton = favoriteButton;
		
		final RecordListFooterItemLayout footer = this;
		
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onFavoriteClicked(footer);
			}
		});
	}
	
	public void setGuideButton(SLVButton guideButton) {
		this.guideButton = guideButton;
		
		final RecordListFooterItemLayout footer = this;
		
		guideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onGuideClicked(footer);
			}
		});
	}
	
	/**
	 * May be replaced or cleared with null at any time, because the handlers check it on each
	 * click.
	 */
	public void setListener(FooterButtonListener listener) {
		this.listener = listener;
	}
	
	public void setLoyaltyButton(SLVButton loyaltyButton) {
		this.loyaltyButton = loyaltyButton;
		
		final RecordListFooterItemLayout footer = this;
		
		loyaltyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onLoyaltyClicked(footer);
			}
		});
	}
	
	public void setRetailerButton(SLVButton retailerButton) {
		this.retailerButton = retailerButton;
		
		final RecordListFooterItemLayout footer = this;
		
		retailerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onRetailerClicked(footer);
			}
		});
	}

	public void setWorkplaceButton(SLVButton workplaceButton) {
		this.workplaceButton = workplaceButton;
		
		final RecordListFooterItemLayout footer = this;
		
		workplaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onWorkplaceClicked(footer);
			}
		});
	}

}
