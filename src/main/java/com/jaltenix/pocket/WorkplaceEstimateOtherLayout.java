/*
 * A row with title and price edit fields for an extra estimate entry. addView captures both
 * fields. setItemLayout hands each field to NavigationController.bindSearchField, with the Done
 * IME action and a runnable that passes the field's current text to the listener. setItemLayout
 * reads the fields when it is called, so it must follow inflation. The listener is read only when
 * a runnable runs, so setListener may come before or after.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class WorkplaceEstimateOtherLayout extends RelativeLayout {
	/**
	 * Both values arrive as the raw text of the fields; no trimming or number parsing happens
	 * here.
	 */
	public interface EstimateOtherListener {
		void onTitleChanged(WorkplaceEstimateOtherLayout view, String title);
		void onPriceChanged(WorkplaceEstimateOtherLayout view, String price);
	}
	
	EditText titleText;
	EditText priceText;
	EstimateOtherListener listener;
	
	public WorkplaceEstimateOtherLayout(Context context) {
		super(context);
	}
	
	public WorkplaceEstimateOtherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WorkplaceEstimateOtherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public WorkplaceEstimateOtherLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		switch (child.getId()) {
			case R.id.titleText:
				setTitleText((EditText)child);
				break;
			case R.id.priceText:
				setPriceText((EditText)child);
				break;
			default:
				break;
		}
	}
	
	public EditText getPriceText() {
		return priceText;
	}
	
	public EditText getTitleText() {
		return titleText;
	}
	
	public void setItemLayout(WorkplaceResultListEstimateTotalItemLayout layout) {
		// Each runnable reports only its own field, so the listener hears the title and the price
		// separately.
		NavigationController.bindSearchField(layout, titleText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onTitleChanged(WorkplaceEstimateOtherLayout.this, titleText.getText().toString());
				}
			}
		});
		NavigationController.bindSearchField(layout, priceText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPriceChanged(WorkplaceEstimateOtherLayout.this, priceText.getText().toString());
				}
			}
		});
	}
	
	public void setListener(EstimateOtherListener listener) {
		this.listener = listener;
	}
	
	public void setPriceText(EditText priceText) {
		this.priceText = priceText;
	}
	
	public void setTitleText(EditText titleText) {
		this.titleText = titleText;
	}
}
