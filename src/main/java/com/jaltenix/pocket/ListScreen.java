/*
 * Lists the strings passed under the "Items" argument; a tap reports the row position to an
 * optional listener and then dismisses the presentation.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltenix.be.R;

public class ListScreen extends BaseFragment {
	
	interface ListItemListener {
		void onItemSelected(int index);
	}

	ListItemListener itemListener = null;
	
	public void setListener(ListItemListener listener) {
		this.itemListener = listener;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.list_screen;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listView = (ListView) view.findViewById(R.id.listView);
		// The arguments must hold a string array under "Items"; it is read again each time the
		// view is created.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), 
				R.layout.list_item, getArguments().getStringArray("Items")));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (itemListener != null) {
					itemListener.onItemSelected(position);
				}
				
				// Dismissal happens whether or not a listener is set, and after the listener has
				// run.
				getNavigationController().dismissPresentation();
			}

		});
		
		return view;
	}
	
}
