/*
 * Array adapter whose refreshes first hide the soft keyboard, with helpers to swap one item for
 * another at the same position.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseListAdapter<T> extends ArrayAdapter<T>
{
	public BaseListAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}
	public BaseListAdapter(Context context, int textViewResourceId, T[] objects) {
		// Copied into an ArrayList because the fixed-size list from Arrays.asList would make
		// remove and insert throw.
		super(context, textViewResourceId, new ArrayList<T>(Arrays.asList(objects)));
	}
	void replaceAt(T object, int pos)
	{
		// Notifying is turned off for the removal so the list refreshes only once, after the
		// insert.
		setNotifyOnChange(false);
		remove(getItem(pos));
		setNotifyOnChange(true);
		insert(object, pos);
	}
	void replace(T object, T newObject)
	{
		replaceAt(newObject, getPosition(object));
	}
	@Override
	public void notifyDataSetChanged() {
		NavigationController.getInstance().hideKeyboard();
		super.notifyDataSetChanged();
	}
}
