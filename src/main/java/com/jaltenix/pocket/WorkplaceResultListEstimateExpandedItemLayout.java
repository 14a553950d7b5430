/*
 * The expanded form of the estimate row, adding an editable comment field and a close button found
 * inside commentLayout. The compact class's addView runs first on the same commentLayout, so that
 * layout must also hold the commentButton it looks for. Close taps reach the listener as
 * onExpandClicked, the same callback as the expand button. Comment edits arrive as
 * onCommentTextChanged.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jaltenix.be.R;

public class WorkplaceResultListEstimateExpandedItemLayout extends WorkplaceResultListEstimateCompactItemLayout {
	EditText commentText;
	SLVButton closeButton;
	
	public WorkplaceResultListEstimateExpandedItemLayout(Context context) {
		super(context);
	}
	
	public WorkplaceResultListEstimateExpandedItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WorkplaceResultListEstimateExpandedItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public WorkplaceResultListEstimateExpandedItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		switch (child.getId()) {
			case R.id.commentLayout:
				// The compact class has already taken commentButton and commentTextView from this
				// same child; this step adds the editable comment and the close button.
				setCommentText((EditText)child.findViewById(R.id.commentText));
				setCloseButton((SLVButton)child.findViewById(R.id.closeButton));
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyExpandClicked();
					}
				});
				break;
			default:
				break;
		}
	}
	
	public SLVButton getCloseButton() {
		return closeButton;
	}
	
	public EditText getCommentText() {
		return commentText;
	}
	
	public void setCloseButton(SLVButton closeButton) {
		this.closeButton = closeButton;
	}
	
	public void setCommentText(final EditText commentText) {
		this.commentText = commentText;
		// Binds the comment field with the Done IME action, as the price field is bound, and
		// reports its text through onCommentTextChanged.
		NavigationController.bindSearchField(this, commentText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCommentTextChanged(WorkplaceResultListEstimateExpandedItemLayout.this, commentText.getText().toString());
				}
			}
		});
	}
}
