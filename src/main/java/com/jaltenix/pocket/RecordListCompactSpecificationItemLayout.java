/*
 * Makes a whole list row act as one button that reports its clicks to an ExpandButtonListener,
 * passing the row itself.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi")
public class RecordListCompactSpecificationItemLayout extends SLVButton {
	public interface ExpandButtonListener {
		void onExpandButtonClicked(RecordListCompactSpecificationItemLayout layout);
	}
	
	ExpandButtonListener expandListener;
	
	public RecordListCompactSpecificationItemLayout(Context context) {
		super(context);
	}

	public RecordListCompactSpecificationItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final RecordListCompactSpecificationItemLayout layout = this;
		
		// Only this two-argument constructor, the one used when inflating from XML, installs the
		// click handler, so rows built with the other constructors never call expandListener. The
		// listener is read at click time, so it may be set later.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandListener != null) {
					expandListener.onExpandButtonClicked(layout);
				}
			}
		});
	}

	public RecordListCompactSpecificationItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RecordListCompactSpecificationItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setOnExpandButtonClickedListenerer(ExpandButtonListener expandListener) {
		this.expandListener = expandListener;
	}
}
