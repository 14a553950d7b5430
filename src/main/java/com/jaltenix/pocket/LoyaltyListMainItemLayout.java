/*
 * Routes five buttons of a main list item to one Listener: addView waits for the two LinearLayout
 * children, finds the sample, points and contact buttons in the first and the trip and current
 * request buttons in the second, and each setter attaches a click handler. Each handler calls a
 * package-level on...Clicked method, which forwards this layout to the matching Listener method
 * only when a listener is set. Buttons stay null until their container is added, and the listener
 * is read per click, so setListener can come at any point.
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

public class LoyaltyListMainItemLayout extends RelativeLayout {

	/**
	 * One method per button; each receives this layout so one listener can serve several items.
	 */
	public interface Listener {
		void onSampleClicked(LoyaltyListMainItemLayout that);
		void onPointsClicked(LoyaltyListMainItemLayout that);
		void onCurrentRequestClicked(LoyaltyListMainItemLayout that);
		void onContactClicked(LoyaltyListMainItemLayout that);
		void onTripClicked(LoyaltyListMainItemLayout that);
	}

	public LoyaltyListMainItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	Listener listener;
	
	SLVButton sampleButton;
	SLVButton pointsButton;
	SLVButton currentRequestButton;
	SLVButton contactButton;
	SLVButton tripButton;

	/**
	 * Forwarding methods like this keep the null check in one place for the click handlers and any
	 * other caller in the package.
	 */
	void onSampleClicked()
	{
		if (listener != null)
		{
			listener.onSampleClicked(this);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{		
		// Super first; all ViewGroup addView overloads end in this form, so inflated containers
		// are caught.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			// First row container: sample, points and contact buttons are looked up inside it by
			// id, not taken as direct children.
			case R.id.linearLayout:
				LinearLayout container = (LinearLayout)child;
				setSampleButton((SLVButton)container.findViewById(R.id.sampleButton));
				setPointsButton((SLVButton)container.findViewById(R.id.pointsButton));
				setContactButton((SLVButton)container.findViewById(R.id.contactButton));
				break;
			// Second row container holds the trip and current request buttons.
			case R.id.linearLayout2:
				LinearLayout secondContainer = (LinearLayout)child;
				setTripButton((SLVButton)secondContainer.findViewById(R.id.tripButton));
				setCurrentRequestButton((SLVButton)secondContainer.findViewById(R.id.currentRequestButton));
				break;
			default:
				break;
		}
	}

	void onPointsClicked()
	{
		if (listener != null)
		{
			listener.onPointsClicked(this);
		}
	}
	
	void onCurrentRequestClicked()
	{
		if (listener != null)
		{
			listener.onCurrentRequestClicked(this);
		}
	}
	
	void onContactClicked()
	{
		if (listener != null)
		{
			listener.onContactClicked(this);
		}
	}
	
	void onTripClicked()
	{
		if (listener != null)
		{
			listener.onTripClicked(this);
		}
	}
	
	public SLVButton getContactButton() {
		return contactButton;
	}

	public SLVButton getCurrentRequestButton() {
		return currentRequestButton;
	}

	public SLVButton getPointsButton() {
		return pointsButton;
	}

	public SLVButton getSampleButton() {
		return sampleButton;
	}

	public SLVButton getTripButton() {
		return tripButton;
	}

	public void setContactButton(SLVButton contactButton) {
		this.contactButton = contactButton;
		
		// The button must be non-null here, so the container has to hold a view with the expected
		// id.
		this.contactButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onContactClicked();
			}
		});
	}

	public void setCurrentRequestButton(SLVButton currentRequestButton) {
		this.currentRequestButton = currentRequestButton;
		
		this.currentRequestButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCurrentRequestClicked();
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setPointsButton(SLVButton pointsButton) {
		this.pointsButton = pointsButton;
		
		this.pointsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPointsClicked();
			}
		});
	}

	public void setSampleButton(SLVButton sampleButton) {
		this.sampleButton = sampleButton;
		
		this.sampleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSampleClicked();
			}
		});
	}

	public void setTripButton(SLVButton tripButton) {
		this.tripButton = tripButton;
		
		this.tripButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTripClicked();
			}
		});
	}

}
