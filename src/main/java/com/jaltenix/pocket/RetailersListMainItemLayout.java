/*
 * Builds one row of the retailers list: as the row's children are inflated, it takes the name,
 * place and search buttons and the distance seek bar and label out of the nameLayout child and
 * wires them up. Button taps and seek bar moves go through listeners attached in the setters to
 * the single optional RetailersListMainItemListener. setDistance snaps the bar and moves the label
 * on the next UI pass. All five controls must sit inside nameLayout, because that is the only
 * child searched.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltenix.be.R;

public class RetailersListMainItemLayout extends RelativeLayout {
	public interface RetailersListMainItemListener {
		void onPlaceClicked(RetailersListMainItemLayout item);
		void onNameClicked(RetailersListMainItemLayout item);
		void onSearchClicked(RetailersListMainItemLayout item);
		void onDistanceChanged(int distance);
	}
	
	SeekBar distanceSeekBar;
	TextView distanceTextView;
	SLVButton placeButton;
	SLVButton nameButton;
	SLVButton searchButton;
	
	/**
	 * Optional; each notify method and the seek bar callback check it for null, so events before
	 * setListener are dropped.
	 */
	RetailersListMainItemListener listener;
	
	void notifyPlaceClicked() {
		if (listener != null) {
			listener.onPlaceClicked(this);
		}
	}
	
	void notifyNameClicked() {
		if (listener != null) {
			listener.onNameClicked(this);
		}
	}
	
	void notifySearchClicked() {
		if (listener != null) {
			listener.onSearchClicked(this);
		}
	}
	
	public RetailersListMainItemLayout(Context context) {
		super(context);
	}
	
	public RetailersListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public RetailersListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public RetailersListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Runs once per inflated child, after the base class has added it, and only nameLayout is
	 * searched. A missing id makes findViewById return null, and the setter then throws a
	 * NullPointerException when it attaches its listener; a view of another type fails the cast.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		switch (child.getId()) {
			case R.id.nameLayout:
				RelativeLayout nameLayout = (RelativeLayout)child;
				setNameButton((SLVButton)nameLayout.findViewById(R.id.nameFieldButton));
				setPlaceButton((SLVButton)nameLayout.findViewById(R.id.placeFieldButton));
				setSearchButton((SLVButton)nameLayout.findViewById(R.id.searchButton));
				setDistanceSeekBar((SeekBar)nameLayout.findViewById(R.id.distanceSeekBar));
				setDistanceTextView((TextView)nameLayout.findViewById(R.id.distanceTextView));
				break;
			default:
				break;
		}
	}
	
	public SeekBar getDistanceSeekBar() {
		return distanceSeekBar;
	}
	
	public TextView getDistanceTextView() {
		return distanceTextView;
	}
	
	public SLVButton getNameButton() {
		return nameButton;
	}
	
	public SLVButton getPlaceButton() {
		return placeButton;
	}
	
	public SLVButton getSearchButton() {
		return searchButton;
	}
	
	public void setDistance(final int distance) {
		// Posted so it runs after layout, when getWidth returns real widths; if it runs before the
		// seek bar and label are set, it throws a NullPointerException.
		post(new Runnable() {
			@Override
			public void run() {
				// Snap the bar to 10 km steps and center the label above the thumb.
				int value = distance / 10;
				// Each 10 km step is 20 progress units: distance 37 gives value 3 and progress 60,
				// while the label still shows the unsnapped 37 km.
				distanceSeekBar.setProgress(value * 20);
				distanceTextView.setText(distance + " km");
				RelativeLayout.LayoutParams layoutParams = (LayoutParams) distanceTextView.getLayoutParams();
				int padding = distanceSeekBar.getPaddingLeft() + distanceSeekBar.getPaddingRight();
				int barWidth = distanceSeekBar.getWidth() - padding;
				// Five steps span the track width. With paddingLeft 20, barWidth 500, value 3 and
				// a 60 px label the margin is 20 + 300 - 30 = 290.
				layoutParams.leftMargin = distanceSeekBar.getPaddingLeft() + (int)((float)value/5.0 * barWidth) - distanceTextView.getWidth() / 2;
				distanceTextView.setLayoutParams(layoutParams);
			}
		});
	}
	
	public void setDistanceSeekBar(SeekBar distanceSeekBar) {
		this.distanceSeekBar = distanceSeekBar;
		this.distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Divides progress by 20, rounds, then multiplies by 10: progress 47 gives 2.35,
				// rounded to 2, so 20 km. setDistance then moves the bar to 40, which fires this
				// callback again with the same 20 km, so the listener may hear a distance twice.
				// fromUser is ignored, so programmatic moves also notify.
				int distance = 10*(int)Math.round((float)progress / 20.0);
				setDistance(distance);
				if (listener != null) {
					listener.onDistanceChanged(distance);
				}
			}
		});
	}
	
	public void setDistanceTextView(TextView distanceTextView) {
		this.distanceTextView = distanceTextView;
	}
	
	public void setListener(RetailersListMainItemListener listener) {
		this.listener = listener;
	}
	
	public void setNameButton(SLVButton nameButton) {
		this.nameButton = nameButton;
		this.nameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyNameClicked();
			}
		});
	}
	
	public void setPlaceButton(SLVButton placeButton) {
		this.placeButton = placeButton;
		this.placeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyPlaceClicked();
			}
		});
	}
	
	public void setSearchButton(SLVButton searchButton) {
		this.searchButton = searchButton;
		this.searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifySearchClicked();
			}
		});
	}
}
