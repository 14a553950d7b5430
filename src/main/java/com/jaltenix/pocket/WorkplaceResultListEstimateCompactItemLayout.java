/*
 * A compact estimate row in the workplace results list, adding a comment expand button, a comment
 * preview and a price field to the base row. addView lets the base class handle each child first,
 * then takes these views out of commentLayout and priceLayout. Expand taps reach the inherited
 * listener as onExpandClicked, and price edits as onPriceTextChanged.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class WorkplaceResultListEstimateCompactItemLayout extends WorkplaceResultListItemLayout {
	SLVButton expandButton;
	TextView commentTextView;
	EditText priceText;
	
	/**
	 * The expanded subclass's close button also calls this, so both opening and closing come
	 * through here.
	 */
	void notifyExpandClicked() {
		if (listener != null) {
			listener.onExpandClicked(this);
		}
	}

	public WorkplaceResultListEstimateCompactItemLayout(Context context) {
		super(context);
	}
	
	public WorkplaceResultListEstimateCompactItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WorkplaceResultListEstimateCompactItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public WorkplaceResultListEstimateCompactItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		switch (child.getId()) {
			case R.id.commentLayout:
				// commentLayout must contain a commentButton: a null from findViewById makes the
				// following setOnClickListener throw a NullPointerException.
				setExpandButton((SLVButton)child.findViewById(R.id.commentButton));
				setCommentTextView((TextView)child.findViewById(R.id.commentTextView));
				expandButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyExpandClicked();
					}
				});
				break;
			case R.id.priceLayout:
				setPriceText((EditText)((RelativeLayout)child).findViewById(R.id.priceText));
				break;
			default:
				break;
		}
	}
	
	public TextView getCommentTextView() {
		return commentTextView;
	}
	
	public SLVButton getExpandButton() {
		return expandButton;
	}
	
	public EditText getPriceText() {
		return priceText;
	}
	
	public void setCommentTextView(TextView commentTextView) {
		this.commentTextView = commentTextView;
	}
	
	public void setExpandButton(SLVButton expandButton) {
		this.expandButton = expandButton;
	}
	
	public void setPriceText(final EditText priceText) {
		this.priceText = priceText;
		// Bound when the field is set; the runnable reads the listener only when it runs, so a
		// listener set later still receives the text.
		NavigationController.bindSearchField(this, priceText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPriceTextChanged(WorkplaceResultListEstimateCompactItemLayout.this, priceText.getText().toString());
				}
			}
		});
	}
}
