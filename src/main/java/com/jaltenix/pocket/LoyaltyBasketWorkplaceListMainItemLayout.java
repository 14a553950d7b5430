/*
 * Turns an inflated form row into a small input controller: as children are added, addView finds
 * the type button, the name, city and total fields and the OK button, and each setter wires its
 * view to a callback. Clicking the type button opens a list screen of four localized choices;
 * picking one writes the label into the button's text and reports it through onTypeChanged. The
 * three text fields report their text through the Listener when the action bound by
 * NavigationController runs, and the OK button calls submit. The listener field is read at event
 * time, so it may be set before or after inflation.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class LoyaltyBasketWorkplaceListMainItemLayout extends RelativeLayout {

	/**
	 * Every callback receives this layout as that; type, name, city and total each get their own
	 * method with the current text, so the caller can store them separately.
	 */
	public interface Listener {
		void onSubmit(LoyaltyBasketWorkplaceListMainItemLayout that);
		void onTypeChanged(LoyaltyBasketWorkplaceListMainItemLayout that, String value);
		void onNameChanged(LoyaltyBasketWorkplaceListMainItemLayout that, String value);
		void onCityChanged(LoyaltyBasketWorkplaceListMainItemLayout that, String value);
		void onTotalChanged(LoyaltyBasketWorkplaceListMainItemLayout that, String value);
	}

	public LoyaltyBasketWorkplaceListMainItemLayout(Context context)
	{
		super(context);
	}

	public LoyaltyBasketWorkplaceListMainItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LoyaltyBasketWorkplaceListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LoyaltyBasketWorkplaceListMainItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null until setListener; every callback checks it, so events before then are dropped.
	 */
	Listener listener;
	SLVButton typeButton;
	EditText nameText;
	EditText cityText;
	EditText totalText;
	SLVButton okButton;
	
	void showTypePicker()
	{
		// Four labels come from Localization; the array is final so the selection callback indexes
		// the same labels it showed, e.g. position 2 yields items[2].
		final String[] items = new String[4];
		
		items[0] = Localization.translate("txt_334");
		items[1] = Localization.translate("txt_335");
		items[2] = Localization.translate("txt_336");
		items[3] = Localization.translate("txt_337");

		Bundle bundle = new Bundle();
		
		// ListScreen receives its choices only through the "Items" string array in its arguments
		// bundle.
		bundle.putStringArray("Items", items);
		
		ListScreen list = new ListScreen();
		
		list.setArguments(bundle);
		
		list.setListener(new ListScreen.ListItemListener() {
			
			@Override
			public void onItemSelected(int position) {

				// Looked up inside the type button at each selection, so the button must contain a
				// TextView with the typeText id.
				TextView typeText = (TextView)getTypeButton().findViewById(R.id.typeText);

				typeText.setText(items[position]);
				typeText.setTextColor(Color.BLACK);
				
				if (listener != null)
				{
					// Reports the text just shown rather than the position, so listeners get the
					// localized label.
					listener.onTypeChanged(LoyaltyBasketWorkplaceListMainItemLayout.this, typeText.getText().toString());
				}
			}
		});

		NavigationController.getInstance().presentFragment(list);
	}
	

	@SuppressLint("NewApi")
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params)
	{		
		// Super runs first so the child is attached before its id is examined; every ViewGroup
		// addView overload ends in this three-argument form, so inflated children pass through
		// here.
		super.addView(child, index, params);
		
		switch (child.getId())
		{
			case R.id.okButton:
				setOKButton((SLVButton)child);
				break;
			// The four inputs sit inside a nested RelativeLayout and are found by id in that
			// container, while the OK button is a direct child; the casts assume the matching view
			// types.
			case R.id.relativeLayout:
				RelativeLayout container = (RelativeLayout)child;
				setTypeButton((SLVButton)container.findViewById(R.id.typeButton));
				setNameText((EditText)container.findViewById(R.id.nameText));
				setCityText((EditText)container.findViewById(R.id.cityText));
				setTotalText((EditText)container.findViewById(R.id.totalText));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Hands the whole layout to the listener, which reads field values through the getters.
	 */
	void submit()
	{
		if (listener != null)
		{
			listener.onSubmit(this);
		}
	}

	public EditText getCityText() {
		return cityText;
	}

	public EditText getNameText() {
		return nameText;
	}

	public SLVButton getOKButton() {
		return okButton;
	}

	public EditText getTotalText() {
		return totalText;
	}

	public SLVButton getTypeButton() {
		return typeButton;
	}

	public void setCityText(final EditText cityText) {
		this.cityText = cityText;
		
		// The runnable is passed to bindSearchField with IME_ACTION_DONE; when it runs it reads
		// the field's text at that moment, so the reported value is whatever the user typed by
		// then.
		NavigationController.bindSearchField(this, cityText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener != null)
				{
					listener.onCityChanged(LoyaltyBasketWorkplaceListMainItemLayout.this, cityText.getText().toString());
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setNameText(final EditText nameText) {
		this.nameText = nameText;
		
		// Same binding as the city field, reporting through onNameChanged.
		NavigationController.bindSearchField(this, nameText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener != null)
				{
					listener.onNameChanged(LoyaltyBasketWorkplaceListMainItemLayout.this, nameText.getText().toString());
				}
			}
		});
	}

	public void setOKButton(SLVButton okButton) {
		this.okButton = okButton;
		
		// Clicks are routed through submit so the listener null check lives in one place.
		this.okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	public void setTotalText(final EditText totalText) {
		this.totalText = totalText;
		
		// Same binding as the city field, reporting the raw text through onTotalChanged without
		// parsing it.
		NavigationController.bindSearchField(this, totalText, EditorInfo.IME_ACTION_DONE, new Runnable() {
			
			@Override
			public void run() {
				if (listener != null)
				{
					listener.onTotalChanged(LoyaltyBasketWorkplaceListMainItemLayout.this, totalText.getText().toString());
				}
			}
		});
	}

	public void setTypeButton(SLVButton typeButton) {
		this.typeButton = typeButton;
		
		// Each click builds and presents a new ListScreen through showTypePicker.
		this.typeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTypePicker();				
			}
		});
	}

}
