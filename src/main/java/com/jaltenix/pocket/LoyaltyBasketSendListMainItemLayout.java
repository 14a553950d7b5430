/*
 * An address-entry row that records its OK button and, from a nested container, a selection image
 * and three EditTexts for address, zip code and city. Each EditText is passed to
 * NavigationController.bindSearchField with a Done action and a runnable that reports the field's
 * current text to the matching ActionListener callback. The OK button forwards its clicks through
 * notifyOkClicked. Because callbacks read the listener when they run, setListener can be called
 * before or after the children are added.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class LoyaltyBasketSendListMainItemLayout extends RelativeLayout {

	/**
	 * Each change callback receives this row and the field's full text, not a diff.
	 */
	public static interface ActionListener {
		void onOkClicked(LoyaltyBasketSendListMainItemLayout layout);
		void onAddressChanged(LoyaltyBasketSendListMainItemLayout layout,String text);
		void onZipCodeChanged(LoyaltyBasketSendListMainItemLayout layout,String text);
		void onCityChanged(LoyaltyBasketSendListMainItemLayout layout,String text);
	}

	public LoyaltyBasketSendListMainItemLayout(Context context) {
		super(context);
	}

	public LoyaltyBasketSendListMainItemLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	public LoyaltyBasketSendListMainItemLayout(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyBasketSendListMainItemLayout(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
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
	    	case R.id.relativeLayout:
	    		// The image and the three text fields live inside the nested container, so they
	    		// are found by id there when it is added; any that is missing is recorded as null
	    		// and then passed to its setter.
	    		RelativeLayout container=(RelativeLayout) child;		    			    		
		    	setSelectedImageView((ImageView) container.findViewById(R.id.selectedImageView));
		    	setAddressText((EditText) container.findViewById(R.id.addressText));
		    	setZipCodeText((EditText) container.findViewById(R.id.zipCodeText));
		    	setCityText((EditText) container.findViewById(R.id.cityText));
		    	break;
		}
	}

	public EditText getAddressText() {
		return addressText;
	}

	public EditText getCityText() {
		return cityText;
	}

	public SLVButton getOKButton() {
		return okButton;
	}

	public ImageView getSelectedImageView() {
		return selectedImageView;
	}

	public EditText getZipCodeText() {
		return zipCodeText;
	}

	public void setAddressText(EditText addressText) {
		this.addressText = addressText;
		
		// The anonymous runnable needs a final reference, so the field is copied into one.
		final EditText view=addressText;
		
		// The runnable reads the text when it runs, not when it is bound, so the listener gets
		// whatever the field holds at that moment.
		NavigationController.bindSearchField(this, addressText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				// A null listener makes the callback do nothing, so edits made before setListener
				// are not reported.
				if (listener!=null)
					listener.onAddressChanged(LoyaltyBasketSendListMainItemLayout.this, view.getText().toString());
			}
		});
	}

	public void setCityText(EditText cityText) {
		this.cityText = cityText;

		final EditText view=cityText;
		
		NavigationController.bindSearchField(this, cityText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener!=null)
					listener.onCityChanged(LoyaltyBasketSendListMainItemLayout.this, view.getText().toString());
			}
		});
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void setOKButton(SLVButton okButton) {
		this.okButton = okButton;

		// Installed when the button is recorded; any click listener the button already had is
		// replaced.
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyOkClicked();
			}
		});
	}

	public void setSelectedImageView(ImageView imageView) {
		this.selectedImageView = imageView;
	}

	public void setZipCodeText(EditText zipCodeText) {
		this.zipCodeText = zipCodeText;

		final EditText view=zipCodeText;
		
		NavigationController.bindSearchField(this, zipCodeText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener!=null)
					listener.onZipCodeChanged(LoyaltyBasketSendListMainItemLayout.this, view.getText().toString());
			}
		});
	}

	/**
	 * Dropped when no listener is set.
	 */
	void notifyOkClicked() {
		if (listener!=null) {
			listener.onOkClicked(this);
		}
	}

	ImageView selectedImageView;
	EditText addressText;
	EditText zipCodeText;
	EditText cityText;
	SLVButton okButton;

	ActionListener listener;

}
