/*
 * Builds the expanded details of a record as a vertical list of child views and forwards clicks to
 * a CloseSpecificationListener. bindSpecifications inflates one row per key/value pair, then one
 * tappable entry per primary source and per secondary source, and finally a single comment row, in
 * that order. A click on a source entry reports that entry's reference, and a child with id
 * closeButton, bound by the addView override, reports close. The listener is read when a click
 * happens, so it can be set before or after binding.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class RecordListExpandedSpecificationItemLayout extends LinearLayout {
	public interface CloseSpecificationListener {
		void onSourceClicked(RecordListExpandedSpecificationItemLayout layout, String reference);
		void onCloseButtonClicked(RecordListExpandedSpecificationItemLayout layout);
	}
	
	SLVButton closeButton;
	CloseSpecificationListener closeListener;
	
	/**
	 * Top margin in dp given to each entry that bindSpecifications adds; 0 gives no gap.
	 */
	int itemTopMargin = 0;
	
	public RecordListExpandedSpecificationItemLayout(Context context) {
		super(context);
	}

	public RecordListExpandedSpecificationItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordListExpandedSpecificationItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RecordListExpandedSpecificationItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Adds to the existing children instead of replacing them, so each call appends another full
	 * set. Each specification array needs a key at index 0 and a value at index 1, and each source
	 * map must hold String values under "Designation" and "Reference", or the casts throw.
	 */
	public void bindSpecifications(List<String[]> specifications, List<Map<String, Object>> sourcePrimaires, List<Map<String, Object>> sourceSecondaires, final Activity activity) {
		this.setOrientation(LinearLayout.VERTICAL);

		String comment = null;

		for (String[] specification : specifications) {
			final String key = specification[0];
			
			// A key equal to "Remarque", or whose lower-case form equals
			// Localization.translateCase("txt_164", true), is held back and shown last instead of
			// as a row; if several keys match, the last one wins.
			if (key.equals("Remarque") || key.toLowerCase().equals(Localization.translateCase("txt_164", true))) {
				comment = specification[1];

				continue;
			}

			// Inflated without a parent, so the layout params are set by hand before the view is
			// added.
			View configurationEntry = activity.getLayoutInflater().inflate(R.layout.record_specification, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemTopMargin, activity.getResources().getDisplayMetrics());
			configurationEntry.setLayoutParams(params);
			this.addView(configurationEntry);
			itemTopMargin += 0;

			TextView keyTextView = (TextView) configurationEntry.findViewById(R.id.keyView);
			TextView valueTextView = (TextView) configurationEntry.findViewById(R.id.valueView);

			keyTextView.setText(key);
			valueTextView.setText(specification[1]);
		}
		
		for (Map<String, Object> source : sourcePrimaires) {
			final String title = Localization.translate("txt_179");
			final String body = (String) source.get("Designation");
			// Captured as final so the click handler below reports the reference of this
			// particular entry.
			final String reference = (String) source.get("Reference");
				
			final SLVButton sourceEntry = (SLVButton) activity.getLayoutInflater().inflate(R.layout.record_source, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemTopMargin, activity.getResources().getDisplayMetrics());
			sourceEntry.setLayoutParams(params);
			this.addView(sourceEntry);
			itemTopMargin += 0;

			TextView titleTextView = (TextView) sourceEntry.findViewById(R.id.titleView);
			TextView sourceTextView = (TextView) sourceEntry.findViewById(R.id.sourceView);

			titleTextView.setText(title);
			sourceTextView.setText(body);
			
			sourceEntry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (closeListener != null)
						closeListener.onSourceClicked(RecordListExpandedSpecificationItemLayout.this, reference);
				}
			});
		}
			

		// Secondary sources use the same entry layout as the primary ones under a different title
		// and are appended after all of them.
		for (Map<String, Object> source : sourceSecondaires) {
			final String title = Localization.translate("txt_180");
			final String body = (String) source.get("Designation");
			final String reference = (String) source.get("Reference");
				
			final SLVButton sourceEntry = (SLVButton) activity.getLayoutInflater().inflate(R.layout.record_source, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemTopMargin, activity.getResources().getDisplayMetrics());

			TextView titleTextView = (TextView) sourceEntry.findViewById(R.id.titleView);
			TextView sourceTextView = (TextView) sourceEntry.findViewById(R.id.sourceView);

			titleTextView.setText(title);
			sourceTextView.setText(body);
			
			sourceEntry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (closeListener != null)
						closeListener.onSourceClicked(RecordListExpandedSpecificationItemLayout.this, reference);
				}
			});
			sourceEntry.setLayoutParams(params);
			this.addView(sourceEntry);
			itemTopMargin += 0;
		}
		
		// Written only when a comment key was found; the text is the cleaned translation of
		// txt_165, a colon, then the held-back value.
		if (comment != null) {
			View configurationEntry = activity.getLayoutInflater().inflate(R.layout.record_comment, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemTopMargin, activity.getResources().getDisplayMetrics());
			configurationEntry.setLayoutParams(params);
			this.addView(configurationEntry);
			itemTopMargin += 0;

			TextView commentTextView = (TextView) configurationEntry.findViewById(R.id.commentView);

			commentTextView.setText(Localization.translateClean("txt_165") + " : " + comment);
		}
	}
	

	/**
	 * Views added by bindSpecifications also pass through here; only a child whose id is
	 * closeButton is bound, and it must be an SLVButton.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		switch (child.getId()) {
			case R.id.closeButton: setCloseButton((SLVButton) child);
				break;
		}
	}
	
	public SLVButton getCloseButton() {
		return closeButton;
	}
	
	/**
	 * Replaces any click handler already on the button; a click with no listener set does nothing.
	 */
	public void setCloseButton(SLVButton closeButton) {
		this.closeButton = closeButton;

		final RecordListExpandedSpecificationItemLayout layout = this;
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeListener != null) {
					closeListener.onCloseButtonClicked(layout);
				}
			}
		});
	}
	
	public void setOnCloseButtonClickedListenerer(CloseSpecificationListener closeListener) {
		this.closeListener = closeListener;
	}
	
}
