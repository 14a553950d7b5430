/*
 * Shows the user's favourite retailers under a search header row and runs retailer searches by
 * name, place or map position. onCreateView matches retailerGroup against the ProFavorites ids,
 * builds one ListItemType per row (Main, Title, then one Retailer row per retailer or a single
 * Default row) and installs RetailersAdapter, which maps list position p to retailer p - 2.
 * Autocomplete dialogs put typed text into pendingNameSearch or pendingCodeSearch, so only one
 * ApiClient request of each kind runs at a time. The replies fill label-to-Runnable choice maps,
 * and an entry's Runnable runs when its dialog closes on that exact label. onSearchClicked chains
 * ApiClient searches behind a wait overlay and pushes a RetailerListFragment with the results,
 * while onRefresh bounces the list until the first touch scroll sets a preference flag.
 */
package com.jaltenix.pocket;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.ProFavorites;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RetailersFragment extends BaseFragment {

	/**
	 * Header row most recently bound by getView or edited in the place dialog;
	 * createLocationUpdate reads it to switch the distance seek bar on or off, and it stays null
	 * until a header has been bound.
	 */
	RetailersListMainItemLayout mainItemLayout;
	String name;
	String place;
	/**
	 * When non-null, onSearchClicked searches with this id through searchDistribByDept ahead of
	 * coordinates and typed text. Editing the place text or choosing a place suggestion sets it
	 * back to null.
	 */
	String selectedRetailerId;
	
	/**
	 * Coordinates of the chosen place suggestion. Both must be non-null for the seek bar to be
	 * enabled and for the radius search in onSearchClicked; each keystroke in the place dialog
	 * resets them to null.
	 */
	Float latitude;
	Float longitude;

	/**
	 * Last value reported by the header's distance listener. getView writes it back into a rebuilt
	 * or recycled header, so the slider keeps its setting, while the radius search reads the seek
	 * bar progress directly.
	 */
	int distance;
	
	/**
	 * Retailers drawn with the expanded layout. getView tests membership with contains, so
	 * Retailer equality decides which rows are expanded; onCreateView replaces it with an empty
	 * list each time it runs.
	 */
	List<RetailerListFragment.Retailer> expandedRetailers;
	
	/**
	 * Autocomplete dialog currently open, or null. Reply handlers push fresh suggestions only
	 * while it is set, and both onDismissed handlers set it back to null.
	 */
	AutoCompleteFragment searchDialog;
	
	ListView listView;
	
	/**
	 * Retailers shown as rows, where retailer i sits at list position i + 2. It must be set before
	 * onCreateView, which reads it without a null check.
	 */
	RetailerListFragment.RetailerResult retailerGroup;

	/**
	 * Each slot is non-null while a request of its kind is running and holds the newest text typed
	 * since that request began.
	 */
	String pendingNameSearch;
	String pendingCodeSearch;
	
	/**
	 * Maps a suggestion label to the action run when the dialog closes on that label.
	 * LinkedHashMap keeps the server's order for the dialog; a repeated label keeps its first
	 * position but takes the later action.
	 */
	Map<String, Runnable> nameChoices;
	Map<String, Runnable> placeChoices;
	
	/**
	 * Row kinds, one entry per adapter item. Main and Title are always the first two rows, which
	 * is why retailer rows use position - 2.
	 */
	enum ListItemType { Main, Title, Default, Retailer }
	
	@Override
	public NavigationController.ToolbarItem getNavigationMode()
	{
		return NavigationController.ToolbarItem.Retailers;
	}
	
	public RetailersListMainItemLayout getMainItemLayout()
	{
		return mainItemLayout;
	}

	public void setMainItemLayout(RetailersListMainItemLayout mainItemLayout)
	{
		this.mainItemLayout = mainItemLayout;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlace()
	{
		return place;
	}

	public void setPlace(String place)
	{
		this.place = place;
	}

	public String getSelectedRetailerId()
	{
		return selectedRetailerId;
	}

	public void setSelectedRetailerId(String selectedRetailerId)
	{
		this.selectedRetailerId = selectedRetailerId;
	}
	
	public Float getLatitude()
	{
		return latitude;
	}

	public void setLatitude(Float latitude)
	{
		this.latitude = latitude;
	}

	public Float getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Float longitude)
	{
		this.longitude = longitude;
	}

	public void setPlaceChoices(Map<String, Runnable> placeChoices)
	{
		this.placeChoices = placeChoices;
	}

	public void setNameChoices(Map<String, Runnable> nameChoices) {
		this.nameChoices = nameChoices;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setDistance(int distance)
	{
		this.distance = distance;
	}

	public void setExpandedRetailers(List<RetailerListFragment.Retailer> expandedRetailers)
	{
		this.expandedRetailers = expandedRetailers;
	}

	public void setRetailerGroup(RetailerListFragment.RetailerResult retailerGroup)
	{
		this.retailerGroup = retailerGroup;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.retailers_screen;
	}

	// Until the user has scrolled once, bounce the list down and back up to show that it scrolls.
	@Override
	protected void onRefresh() {
		super.onRefresh();
		
		final SharedPreferences preferences = getActivity().getSharedPreferences("retailers", Context.MODE_PRIVATE);
		
		// The scroll listener set up in onCreateView writes this flag on the first touch scroll,
		// so after that the bounce never runs again.
		if (preferences.getBoolean("bounce", false)) return;
		
		final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		
		final ListAdapter adapter = listView.getAdapter();
		
		int totalHeight = 0;
		
		boolean scrollable = false;
		
		// Measures freshly built, unattached rows one at a time with UNSPECIFIED specs and adds up
		// their heights, stopping at the first row that pushes the total past 558 * density
		// pixels. At density 2.0 that limit is 1116 px.
		for (int i = 0; i < adapter.getCount(); i++) {
			
			View view = adapter.getView(i, null, listView);
			
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			totalHeight += view.getMeasuredHeight();
			
			if (totalHeight > 558 * metrics.density) {
				
				scrollable = true;
				
				break;
			}
		}
		
		// If every row fits within the limit, there is nothing to scroll and no bounce.
		if (!scrollable) return;
		
		// Bounces only by the overshoot past the limit. With density 2.0 and a running total of
		// 1200 px the target is 84 px, so it never exceeds the height of the row that crossed the
		// limit.
		final int scrollTarget = (int)(totalHeight - 558 * metrics.density);
		
		listView.setScrollY(scrollTarget);
		
		ValueAnimator animator = ValueAnimator.ofInt(0, scrollTarget);
		
		animator.setDuration(750);
		
		// Each frame sets scrollY directly rather than going through the ListView's own scrolling.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				
				listView.setScrollY((int)animation.getAnimatedValue());
			}
		});
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) {}

			// The return leg starts only when the down leg ends, animating from the target back to
			// 0 over another 750 ms, so the whole bounce takes 1.5 s.
			@Override
			public void onAnimationEnd(Animator animation) {
				
				ValueAnimator animator = ValueAnimator.ofInt(scrollTarget, 0);
				
				animator.setDuration(750);
				
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						
						listView.setScrollY((int)animation.getAnimatedValue());
					}
				});
				
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						
						// This is the only place where the list is enabled again after the bounce.
						listView.setEnabled(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) { }
				});
				
				animator.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		
		// The list is disabled for both legs of the bounce; only the end of the return animator
		// re-enables it.
		listView.setEnabled(false);
		
		animator.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		AccountManager.getInstance().sendScreen("Distributeurs");
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		setListView((ListView)view.findViewById(R.id.listView));
		
		// A new empty list on every view creation, so all retailer rows start compact.
		setExpandedRetailers(new ArrayList<RetailerListFragment.Retailer>());
		
		// The null checks keep choices, name and place when the view is re-created. Name and place
		// default to "" so the trim and equals calls in getView and onSearchClicked never get
		// null.
		if (nameChoices == null) setNameChoices(new LinkedHashMap<String, Runnable>());
		
		if (name == null) setName("");
		
		if (placeChoices == null) setPlaceChoices(new LinkedHashMap<String, Runnable>());
		
		if (place == null) setPlace("");
		
		final ProFavorites favorites = ProFavorites.getInstance();
		
		// First pass removes retailers whose code is no longer a favourite. Matches are collected
		// first and removed afterwards, because the list cannot be modified while it is being
		// iterated.
		List<RetailerListFragment.Retailer> missing = new ArrayList<RetailerListFragment.Retailer>();
		
		for (RetailerListFragment.Retailer retailer : retailerGroup.getRetailers()) {
			
			if (!favorites.getFavoriteIds().contains(retailer.getCode())) missing.add(retailer);
		}
		if (missing.size() > 0) retailerGroup.getRetailers().removeAll(missing);
		
		List<RetailerListFragment.Retailer> retailers = new ArrayList<RetailerListFragment.Retailer>();
		
		List<Object> favoriteIds = favorites.getFavoriteIds();
		
		// Second pass appends a Retailer built only from the code for each favourite not yet in
		// the group. With favourites [A, B, C] and group [B, X], X is removed and the group
		// becomes [B, A, C].
		if (favoriteIds != null) {
			
			for (Object code : favoriteIds) {
				
				boolean notInGroup = true;

				for (RetailerListFragment.Retailer retailer : retailerGroup.getRetailers()) {
					
					if (retailer.getCode().equals(code)) notInGroup = false;
				}
				if (notInGroup) retailers.add(new RetailerListFragment.Retailer((String)code));
			}
		}
		if (retailers.size() > 0) retailerGroup.getRetailers().addAll(retailers);
		
		// One type per row. With three retailers this gives [Main, Title, Retailer, Retailer,
		// Retailer], and with none it gives [Main, Title, Default].
		List<ListItemType> itemTypes = new ArrayList<>();
		
		itemTypes.add(ListItemType.Main);
		itemTypes.add(ListItemType.Title);
		
		if (retailerGroup.getRetailers().size() > 0) {
			
			for (@SuppressWarnings("unused") RetailerListFragment.Retailer retailer : retailerGroup.getRetailers()) {
				
				itemTypes.add(ListItemType.Retailer);
			}
		}
		else itemTypes.add(ListItemType.Default);
		
		final SharedPreferences preferences = getActivity().getSharedPreferences("retailers", Context.MODE_PRIVATE);

		listView.setAdapter(new RetailersAdapter(getActivity(), 0, itemTypes));
		
		// The first touch-driven scroll stores bounce = true, which makes onRefresh skip the
		// bounce from then on; commit writes the preference synchronously.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					
					preferences.edit().putBoolean("bounce", true).commit();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		
		return view;
	}

	void fetchNameSuggestions()
	{
		// Takes the queued text and leaves it in the slot while this request runs, so
		// onTextChanged only replaces it. Another text there at the reply means new input
		// arrived meanwhile.
		final String name = pendingNameSearch;
		
		ApiClient.getInstance().autocompleteDistribName(name, new ApiClient.Callback() {
			
			@Override
			public void onResult(String body, Object results, int status) {
				
				// A fresh map is built from each suggestion's "Societe" label and "Id_pro". A null
				// result leaves it empty, and it still replaces the old choices.
				Map<String, Runnable> nameChoices = new LinkedHashMap<String, Runnable>();
				
				List<Map<String, String>> suggestions = (List<Map<String, String>>)results;
				
				if (suggestions != null) {
					
					for (Map<String, String> suggestion : suggestions) {
						
						String label = suggestion.get("Societe");
						
						String idPro = suggestion.get("Id_pro");
						
						nameChoices.put(label, createSocietyRunnable(label, idPro));
					}
				}
				
				setNameChoices(nameChoices);
				
				if (searchDialog != null) {
					
					List<String> choices = new ArrayList<String>();
					
					for (String choice : nameChoices.keySet()) {
						
						choices.add(choice);
					}
					
					searchDialog.setSuggestions(choices);
				}
				
				// The slot is cleared only if it still holds the text this request used. If the
				// user typed "abcd" while "abc" was being fetched, the slot holds "abcd", so the
				// next line starts a request for it.
				if (name.equals(pendingNameSearch)) pendingNameSearch = null;
				
				if (pendingNameSearch != null) fetchNameSuggestions();
			}
		});
	}

	void fetchByCode() {
		
		// Same queueing as fetchNameSuggestions: the text stays in the slot while the request
		// runs, onTextChanged only replaces it, and the reply empties it if it is unchanged.
		final String text = pendingCodeSearch;
		
		try {
			
			@SuppressWarnings("unused")
			int value = Integer.parseInt(text);
		}
		catch (NumberFormatException e) {
			
			e.printStackTrace();
		}
		
		// Created before the request and filled inside the callback, keyed by each result's "Nom".
		final Map<String, Runnable> placeChoices = new LinkedHashMap<String, Runnable>();
		
		ApiClient.getInstance().autocompleteGeolocCity(text, new ApiClient.Callback() {
			
			@Override
			public void onResult(String body, Object results, int status) {
				
				List<Map<String, String>> suggestions = (List<Map<String, String>>)results;
				
				if (suggestions != null) {
					
					for (Map<String, String> result : suggestions) {
						
						Float latitude = null;
						
						try {
							
							// Coordinate text that does not parse as a float leaves that value
							// null. The action from createLocationUpdate then keeps the distance
							// seek bar disabled.
							latitude = Float.parseFloat(result.get("Lat"));
						}
						catch (NumberFormatException e) {
							
							e.printStackTrace();
						}
						
						Float longitude = null;
						
						try {
							
							longitude = Float.parseFloat(result.get("Lng"));
						}
						catch (NumberFormatException e) {
							
							e.printStackTrace();
						}
						
						placeChoices.put(result.get("Nom"), createLocationUpdate(latitude, longitude));
					}
				}
				
				// Unlike the name flow, the follow-up request for newer text is started from
				// applyPlaceChoices, after the choices have been applied.
				if (text.equals(pendingCodeSearch)) pendingCodeSearch = null;
				
				applyPlaceChoices(placeChoices);
			}
		});
	}

	/**
	 * Returns an action that opens a RetailerListFragment holding only the retailer with this id,
	 * titled "Nom - " plus the label. pushFragmentIfIdle is used for the push, as with every other
	 * result screen here.
	 */
	Runnable createSocietyRunnable(final String name, final String societyId)
	{
		return new Runnable() {
			
			@Override
			public void run() {
				
				List<RetailerListFragment.Retailer> retailers = new ArrayList<RetailerListFragment.Retailer>();
				
				retailers.add(new RetailerListFragment.Retailer(societyId));
				
				RetailerListFragment retailerList = new RetailerListFragment();
				
				retailerList.setSearchResult(new RetailerListFragment.RetailerResult(retailers, "Nom - " + name));
				
				navigationController.pushFragmentIfIdle(retailerList);
			}
		};
	}
	
	/**
	 * Returns an action that drops any selected retailer id and stores the suggestion's
	 * coordinates. The seek bar is enabled only when both coordinates are non-null, and only if a
	 * header row has been bound.
	 */
	Runnable createLocationUpdate(final Float latitude, final Float longitude)
	{
		return new Runnable() {
			
			@Override
			public void run() {
				
				setSelectedRetailerId(null);
				
				setLatitude(latitude);
				
				setLongitude(longitude);
				
				RetailersListMainItemLayout mainItemLayout = getMainItemLayout();
				
				if (mainItemLayout != null) mainItemLayout.getDistanceSeekBar().setEnabled(latitude != null && longitude != null);
			}
		};
	}
	
	/**
	 * Replaces the place choices, refreshes an open dialog's suggestion list, then fetches again
	 * if newer text arrived while the request ran.
	 */
	void applyPlaceChoices(final Map<String, Runnable> placeChoices)
	{
		setPlaceChoices(placeChoices);
		
		if (searchDialog != null) {
			
			List<String> choices = new ArrayList<String>();
			
			for (String choice : placeChoices.keySet()) {
				
				choices.add(choice);
			}
			
			searchDialog.setSuggestions(choices);
		}
		
		if (pendingCodeSearch != null) fetchByCode();
	}
	
	/**
	 * Builds each row from its ListItemType and handles the header's and both retailer layouts'
	 * callbacks. Each retailer callback finds its retailer by taking the clicked view's list
	 * position minus 2.
	 */
	class RetailersAdapter extends BaseListAdapter<ListItemType> implements RetailersListMainItemLayout.RetailersListMainItemListener, RetailerListCompactItemLayout.CompactItemListener, RetailerListExpandedItemLayout.ExpandedItemListener
	{
		public RetailersAdapter(Context context, int resource,
				List<ListItemType> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public void onDistanceChanged(int distance)
		{
			// Only stores the value; getView reapplies it to the header when the row is rebuilt.
			setDistance(distance);
		}
		
		@Override
		public void onExpandClicked(RetailerListCompactItemLayout itemLayout) {
			
			int index = listView.getPositionForView(itemLayout);
			
			// Adding the retailer to expandedRetailers and calling notifyDataSetChanged makes
			// getView redraw that row with the expanded layout.
			expandedRetailers.add(retailerGroup.getRetailers().get(index - 2));

			notifyDataSetChanged();
		}
		
		@Override
		public void onCloseClicked(RetailerListExpandedItemLayout itemLayout) {
			
			int index = listView.getPositionForView(itemLayout);
			
			// Removal goes by Retailer equality, matching the contains check in getView.
			expandedRetailers.remove(retailerGroup.getRetailers().get(index - 2));

			notifyDataSetChanged();
		}
		
		@Override
		public void onPlaceClicked(final RetailersListMainItemLayout itemLayout)
		{
			AutoCompleteFragment.AutoCompleteBuilder builder = null;
			
			try { builder = new AutoCompleteFragment.AutoCompleteBuilder(getNavigationController()); }
			catch (AutoCompleteFragment.AutoCompleteHostException e) { e.printStackTrace(); }
			
			List<String> choices = new ArrayList<String>();
			
			for (String choice : placeChoices.keySet()) {
				
				choices.add(choice);
			}

			// The dialog opens with the current place text and the last known place labels as
			// suggestions.
			searchDialog = builder
			.setSearchText(getPlace())
			.setSuggestions(choices)
			.setListener(new AutoCompleteFragment.AutoCompleteListener()
			{
				@Override
				public void onDismissed(EditText searchBox) {
					
					setPlace(searchBox.getText().toString());
					
					boolean empty = getPlace().trim().equals("");
					
					View view = itemLayout.getPlaceButton();
					
					TextView textView = (TextView)view.findViewById(R.id.placeTextView);
					
					if (empty) {
						
						textView.setText(Localization.translate("txt_005"));
						
						textView.setTextColor(Color.GRAY);
					}
					else {
						
						textView.setText(getPlace());
						
						textView.setTextColor(Color.BLACK);
					}
					
					// The stored action runs only when the final text exactly matches a suggestion
					// label. For example, "Lyon" typed freely stays as plain place text, which
					// onSearchClicked then sends to the department, city and zip searches.
					Runnable runnable = placeChoices.get(getPlace());
					
					if (runnable != null) runnable.run();

					searchDialog = null;
				}
				
				@Override
				public void onTextChanged(String text) {
					
					// Only one code request runs at a time. The first keystroke starts
					// fetchByCode, later ones only replace pendingCodeSearch, and applyPlaceChoices
					// fetches again with the newest text when the reply arrives.
					boolean create = pendingCodeSearch == null;
					
					pendingCodeSearch = text;
					
					setMainItemLayout(itemLayout);
					
					// Every edit drops the previous coordinates and selected id and disables the
					// seek bar, until a suggestion is chosen again.
					setSelectedRetailerId(null);
					
					setLatitude(null);
					
					setLongitude(null);
					
					itemLayout.getDistanceSeekBar().setEnabled(false);
					
					if (create) fetchByCode();
				}
			})
			.show();
		}
		
		/**
		 * Asks for confirmation before removing a retailer from the group and from ProFavorites.
		 * The row-type list must keep one Retailer entry per remaining retailer, or a Default
		 * entry when none remain, because getView indexes retailerGroup with position - 2.
		 */
		void confirmRemoveRetailer(final RetailerListFragment.Retailer retailer)
		{
			AlertDialogBuilder builder = null;
			
			try { builder = new AlertDialogBuilder(getContext()); }
			catch (AlertHostException e) { e.printStackTrace(); return; }
			
			builder
			.setTitle(Localization.translate("txt_093"))
			.setDescription(Localization.translate("txt_124"))
			.setOkButton(Localization.translate("txt_090"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					retailerGroup.getRetailers().remove(retailer);
					
					ProFavorites favorites = ProFavorites.getInstance();
					
					favorites.removeFavorite(retailer.getCode());
					
					if (retailerGroup.getRetailers().size() > 0) {
						
						// Retailer rows all have the same type, so dropping one Retailer entry is
						// enough; the remaining retailers shift up one position.
						remove(ListItemType.Retailer);
					}
					else {
						
						replace(ListItemType.Retailer, ListItemType.Default);
					}
				}
			})
			.setCancelButton(Localization.translate("txt_146"), null)
			.show();
		}
		
		@Override
		public void onFavoriteClicked(RetailerListCompactItemLayout itemLayout)
		{
			int index = listView.getPositionForView(itemLayout);
			
			// The favourite button on a listed favourite means "unfavourite", so it goes through
			// the confirmation dialog.
			confirmRemoveRetailer(retailerGroup.getRetailers().get(index - 2));
		}
		
		@Override
		public void onExpandedFavoriteClicked(RetailerListExpandedItemLayout itemLayout)
		{
			int index = listView.getPositionForView(itemLayout);
			
			confirmRemoveRetailer(retailerGroup.getRetailers().get(index - 2));
		}
		
		@Override
		public void onNameClicked(final RetailersListMainItemLayout itemLayout)
		{
			AutoCompleteFragment.AutoCompleteBuilder builder = null;
			
			try { builder = new AutoCompleteFragment.AutoCompleteBuilder(getNavigationController()); }
			catch (AutoCompleteFragment.AutoCompleteHostException e) { e.printStackTrace(); }
			
			List<String> choices = new ArrayList<String>();
			
			for (String choice : nameChoices.keySet()) {
				
				choices.add(choice);
			}
			
			searchDialog = builder
			.setSearchText(getName())
			.setSuggestions(choices)
			.setListener(new AutoCompleteFragment.AutoCompleteListener()
			{
				@Override
				public void onDismissed(EditText searchBox) {
					
					setName(searchBox.getText().toString());
					
					boolean empty = getName().trim().equals("");
					
					View view = itemLayout.getNameButton();
					
					TextView textView = (TextView)view.findViewById(R.id.nameTextView);
					
					if (empty) {
						
						textView.setText(Localization.translate("txt_003"));
						
						textView.setTextColor(Color.GRAY);
					}
					else {
						
						textView.setText(getName());
						
						textView.setTextColor(Color.BLACK);
					}
					
					Runnable runnable = nameChoices.get(getName());
					
					if (runnable != null) runnable.run();
					
					searchDialog = null;
				}
				
				@Override
				public void onTextChanged(String text)
				{
					// Only text longer than two characters is sent: "ab" is ignored and "abc"
					// triggers a request.
					if (text.length() > 2) {
						
						boolean create = pendingNameSearch == null;
						
						pendingNameSearch = text;
						
						if (create) fetchNameSuggestions();
					}
				}
			})
			.show();
		}
		
		@Override
		public void onAddressClicked(RetailerListExpandedItemLayout itemLayout) {
			
			int index = listView.getPositionForView(itemLayout);
			
			RetailerListFragment.Retailer retailer = retailerGroup.getRetailers().get(index - 2);
			
			// Opens a maps query built from the retailer's latitude and longitude.
			getNavigationController().openUrl("http://maps.google.com/?q=" + retailer.getLatitude() + "," + retailer.getLongitude());
		}
		
		/**
		 * Filters the server's results on the client. An empty name keeps every entry; otherwise
		 * it keeps entries whose lowercased "Societe" contains the name, which onSearchClicked has
		 * already trimmed and lowercased. If nothing matches, nothing is pushed.
		 */
		void addResultsByName(String name, List<Map<String, Object>> retailers, String label)
		{
			List<RetailerListFragment.Retailer> matches = new ArrayList<RetailerListFragment.Retailer>();
			
			for (Map<String, Object> retailer : retailers) {
				
				if (name.equals("") || ((String)retailer.get("Societe")).toLowerCase().contains(name)) {
					
					matches.add(new RetailerListFragment.Retailer((String)retailer.get("Id_pro")));
				}
			}
			
			if (matches.size() > 0) {
				
				RetailerListFragment retailerList = new RetailerListFragment();
				
				retailerList.setSearchResult(new RetailerListFragment.RetailerResult(matches, label));
				
				navigationController.pushFragmentIfIdle(retailerList);
			}
		}
		
		/**
		 * Used by the name search, whose reply is a list of retailer id strings rather than maps.
		 * The result screen is pushed without further filtering.
		 */
		void addRetailerIdResults(List<String> retailerIds, String label)
		{
			List<RetailerListFragment.Retailer> retailers = new ArrayList<RetailerListFragment.Retailer>();
			
			for (String retailerId : retailerIds) {
				
				retailers.add(new RetailerListFragment.Retailer(retailerId));
			}
			
			RetailerListFragment retailerList = new RetailerListFragment();
			
			retailerList.setSearchResult(new RetailerListFragment.RetailerResult(retailers, label));
			
			navigationController.pushFragmentIfIdle(retailerList);
		}
		
		@Override
		public void onSearchClicked(final RetailersListMainItemLayout itemLayout)
		{
			final NavigationController navigationController = getNavigationController();

			// The raw name is used for the name search and its title, and the trimmed, lowercased
			// form is used to filter place and position results.
			final String name = getName();
			
			final String normalizedName = name.trim().toLowerCase();
			
			final String place = getPlace();
			
			final String normalizedPlace = place.trim();
			
			final Runnable notFound = new Runnable() {
				
				@Override
				public void run() {
					
					AlertDialogBuilder builder = null;
					
					try { builder = new AlertDialogBuilder(getActivity()); }
					catch (AlertHostException e) { e.printStackTrace(); return; }
					
					builder
					.setTitle(Localization.translate("txt_089"))
					.setDescription(Localization.translate("txt_122"))
					.setCancelButton(Localization.translate("txt_142"), null)
					.show();
				}
			};
			
			// Checked in this order: a selected id, then coordinates, then both fields empty
			// (alert), then a non-empty place, and finally a name-only search.
			if (getSelectedRetailerId() != null) {
				
				navigationController.showWaitOverlay(new Runnable() {
					
					@Override
					public void run() {
						
						ApiClient.getInstance().searchDistribByDept(selectedRetailerId, new ApiClient.Callback() {
							
							@Override
							public void onResult(String body, Object results, int status) {
								
								navigationController.hideWaitOverlay(new Runnable() {
									
									@Override
									public void run() {
										
										List<Map<String, Object>> retailers = (List<Map<String, Object>>)results;
										
										if (retailers != null && retailers.size() > 0) addResultsByName(normalizedName, retailers, Localization.translateClean("txt_171") + " - " + selectedRetailerId);
										else notFound.run();
									}
								});
							}
						});
					}
				});
			}
			else if (getLongitude() != null && getLatitude() != null) {
				
				final int progress = itemLayout.getDistanceSeekBar().getProgress();
				
				// Integer halving of the slider position: a progress of 30 or 31 both give a
				// distance of 15.
				final int distance = progress / 2;
				
				navigationController.showWaitOverlay(new Runnable() {
					
					@Override
					public void run() {
						
						// Reads the latitude and longitude fields when the overlay callback runs,
						// not the values present at the click.
						ApiClient.getInstance().searchDistribByRadius(latitude.floatValue(), longitude.floatValue(), distance, new ApiClient.Callback() {
							
							@Override
							public void onResult(String body, Object results, int status) {
								
								navigationController.hideWaitOverlay(new Runnable() {
									
									@Override
									public void run() {
										
										List<Map<String, Object>> retailers = (List<Map<String, Object>>)results;
										
										if (retailers != null && retailers.size() > 0) addResultsByName(normalizedName, retailers, Localization.translateClean("txt_172"));
										else notFound.run();
									}
								});
							}
						});
					}
				});
			}
			else if (normalizedPlace.equals("") && normalizedName.equals("")) {
				
				AlertDialogBuilder builder = null;
				
				try { builder = new AlertDialogBuilder(getActivity()); }
				catch (AlertHostException e) { e.printStackTrace(); return; }
				
				builder
				.setTitle(Localization.translate("txt_089"))
				.setDescription(Localization.translate("txt_123"))
				.setCancelButton(Localization.translate("txt_142"), null)
				.show();
			}
			else if (!normalizedPlace.equals("")) {
				
				navigationController.showWaitOverlay(new Runnable() {
					
					@Override
					public void run() {
						
						ApiClient.getInstance().searchDistribByDept(place, new ApiClient.Callback() {
							
							@Override
							public void onResult(String body, Object results, int status) {
								
								// A non-empty department result is shown at once. Otherwise the
								// overlay stays up while the city and then the zip searches run;
								// only the zip step hides it on failure and runs notFound, so the
								// overlay is hidden exactly once on each path.
								final List<Map<String, Object>> dept = (List<Map<String, Object>>)results;
								
								if (dept != null && dept.size() > 0) {
									
									navigationController.hideWaitOverlay(new Runnable() {
										
										@Override
										public void run() {
											
											addResultsByName(normalizedName, dept, Localization.translateClean("txt_171") + " - " + place);
										}
									});
								}
								else {
									
									ApiClient.getInstance().searchDistribByCity(place, new ApiClient.Callback() {
										
										@Override
										public void onResult(String body, Object results, int status) {
											
											final List<Map<String, Object>> city = (List<Map<String, Object>>)results;
											
											if (city != null && city.size() > 0) {
												
												navigationController.hideWaitOverlay(new Runnable() {
													
													@Override
													public void run() {
														
														addResultsByName(normalizedName, city, Localization.translateClean("txt_061") + " - " + place);
													}
												});
											}
											else {
												
												ApiClient.getInstance().searchDistribByZip(place, new ApiClient.Callback() {
													
													@Override
													public void onResult(String body, Object results, int status) {
														
														navigationController.hideWaitOverlay(new Runnable() {
															
															@Override
															public void run() {
																
																List<Map<String, Object>> zipCode = (List<Map<String, Object>>)results;
																
																if (zipCode != null && zipCode.size() > 0) {
																	
																	addResultsByName(normalizedName, zipCode, Localization.translateClean("txt_060") + " - " + place);
																}
																else notFound.run();
															}
														});
													}
												});
											}
										}
									});
								}
							}
						});
					}
				});
			}
			else {
				
				navigationController.showWaitOverlay(new Runnable() {
					
					@Override
					public void run() {
						
						// Sends the untrimmed name; this reply is a list of id strings, handled by
						// addRetailerIdResults.
						ApiClient.getInstance().searchDistribByName(name, new ApiClient.Callback() {
							
							@Override
							public void onResult(String body, Object results, int status) {
								
								navigationController.hideWaitOverlay(new Runnable() {
									
									@Override
									public void run() {
										
										List<String> nameMatches = (List<String>)results;
										
										if (nameMatches != null && nameMatches.size() > 0) {
											
											addRetailerIdResults(nameMatches, Localization.translateClean("txt_040") + " - " + name);
										}
										else notFound.run();
									}
								});
							}
						});
					}
				});
			}
		}
		
		@Override
		public void onPhoneClicked(RetailerListExpandedItemLayout itemLayout) {
			
			int index = listView.getPositionForView(itemLayout);
			
			RetailerListFragment.Retailer retailer = retailerGroup.getRetailers().get(index - 2);
			
			String phoneNumber = retailer.getPhone();
			
			if (phoneNumber != null && !phoneNumber.trim().equals("")) {
				
				// Removes spaces, then replaces the first "0": "01 23 45 67 89" becomes
				// "0123456789" and then "+33123456789".
				phoneNumber = phoneNumber.replace(" ", "").replaceFirst("0", "+33");
				
				getNavigationController().callPhone(phoneNumber);
			}
		}
		
		@Override
		public void onEmailClicked(RetailerListExpandedItemLayout itemLayout) {
			
			int index = listView.getPositionForView(itemLayout);
			
			RetailerListFragment.Retailer retailer = retailerGroup.getRetailers().get(index - 2);
			
			String emailAddress = retailer.getEmail();
			
			if (emailAddress != null && !emailAddress.trim().equals("")) {
				
				getNavigationController().openUrl("mailto:" + emailAddress);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItemType itemType = getItem(position);
			
			switch (itemType) {
			
			case Main:
				RetailersListMainItemLayout mainItemLayout;
				// The header is reused only if the recycled view carries the header layout's id;
				// otherwise a new one is inflated.
				if (convertView != null && convertView.getId() == R.id.retailersListMainItemLayout) {
					
					mainItemLayout = (RetailersListMainItemLayout)convertView;
				}
				else {
					
					mainItemLayout = (RetailersListMainItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailers_list_main_item, null);
				}
				// Listener, labels, distance and seek bar state are reapplied on every bind. Blank
				// text shows the gray placeholder, and mainItemLayout is pointed at this header.
				mainItemLayout.setListener(this);
				
				String name = getName().trim();
				
				boolean empty = name.equals("");
				
				TextView textView = (TextView)mainItemLayout.getNameButton().findViewById(R.id.nameTextView);
				
				if (empty) {
					
					textView.setText(Localization.translate("txt_003"));
					
					textView.setTextColor(Color.GRAY);
				}
				else {
					
					textView.setText(getName());
					
					textView.setTextColor(Color.BLACK);
				}
				
				String place = getPlace().trim();
				
				empty = place.equals("");
				
				textView = (TextView)mainItemLayout.getPlaceButton().findViewById(R.id.placeTextView);
				
				if (empty) {
					
					textView.setText(Localization.translate("txt_005"));
					
					textView.setTextColor(Color.GRAY);
				}
				else {
					
					textView.setText(getPlace());
					
					textView.setTextColor(Color.BLACK);
				}
				
				mainItemLayout.setDistance(distance);
				
				mainItemLayout.getDistanceSeekBar().setEnabled(getLatitude() != null && getLongitude() != null);
				
				setMainItemLayout(mainItemLayout);
				
				return mainItemLayout;
				
			case Title:
				
				// Title and Default rows have no data, so a recycled view with the matching id is
				// returned unchanged.
				if (convertView != null && convertView.getId() == R.id.retailersListTitleItemLayout) return convertView;
				
				return getActivity().getLayoutInflater().inflate(R.layout.retailers_list_title_item, null);
				
			case Default:
				
				if (convertView != null && convertView.getId() == R.id.retailersListDefaultItemLayout) return convertView;
				
				return getActivity().getLayoutInflater().inflate(R.layout.retailers_list_default_item, null);

			case Retailer:
				
				// Retailer rows come after the main and title rows.
				final RetailerListFragment.Retailer retailer = retailerGroup.getRetailers().get(position - 2);
				
				final int row = position;
				
				Runnable loadCallback = null;
				
				RelativeLayout retailerItemLayout;
				
				// The layout is chosen by membership in expandedRetailers. A recycled view is
				// reused only if its class matches the chosen layout.
				if (expandedRetailers.contains(retailer)) {
					
					RetailerListExpandedItemLayout expandedItemLayout;
					if (convertView instanceof RetailerListExpandedItemLayout) {
						
						expandedItemLayout = (RetailerListExpandedItemLayout)convertView;
					}
					else {
						
						expandedItemLayout = (RetailerListExpandedItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailers_expanded_item, null);
					}
					expandedItemLayout.setListener(this);
					
					// The row's position is stored as its view id so loadCallback can tell whether
					// this view still shows the same row when the load finishes. Because this
					// overwrites the layout id, retailer views are matched for reuse by class
					// rather than by id.
					expandedItemLayout.setId(position);
					
					// Odd positions get the darker grey background, so rows alternate from the
					// first retailer at position 2.
					expandedItemLayout.setBackgroundColor(Color.parseColor((position % 2 > 0 ? "#EBEBEB" : "#F7F7F7")));

					// Clears all text so a recycled view does not show the previous retailer's
					// details while loading.
					expandedItemLayout.getNameView().setText(null);
					
					expandedItemLayout.getAddressView().setText(null);

					expandedItemLayout.getExpandedNameView().setText(null);
					
					expandedItemLayout.getExpandedAddressView().setText(null);
					
					expandedItemLayout.getPhoneNumberView().setText(null);
					
					expandedItemLayout.getEmailAddressView().setText(null);
					
					retailerItemLayout = expandedItemLayout;
					
					loadCallback = new Runnable() {
						
						@Override
						public void run() {
							
							if (expandedItemLayout.getId() != row) return;
							
							expandedItemLayout.getNameView().setText(retailer.getName());
							
							expandedItemLayout.getAddressView().setText(retailer.getAddress());
							
							boolean favorite = retailer.getFavorite();
							
							View itemView = expandedItemLayout.getFavoriteButton();
							
							ImageView imageView = (ImageView)itemView.findViewById(R.id.favoriteImageView);
							
							imageView.setImageDrawable(favorite ? ResultScreen.loadFavoriteOn(getActivity()) : ResultScreen.loadFavoriteOff(getActivity()));
							
							itemView = expandedItemLayout.getExpandedFavoriteButton();
							
							TextView textView = (TextView)itemView.findViewById(R.id.expandedFavoriteTitleView);
							
							// A favourite shows the dark button with yellow title and yellow icon;
							// a non-favourite shows the yellow button with grey title and the
							// plain icon.
							textView.setText(Localization.translateCase(favorite ? "txt_166" : "txt_160", false));
							
							textView.setTextColor(Color.parseColor(favorite ? "#FFCE01" : "#444444"));
							
							expandedItemLayout.getExpandedFavoriteButton().setBackground(favorite ? RetailerListFragment.getDarkSolidDrawable(getActivity()) : RetailerListFragment.getYellowSolidDrawable(getActivity()));
							
							itemView = expandedItemLayout.getExpandedFavoriteButton();
							
							imageView = (ImageView)itemView.findViewById(R.id.expandedFavoriteIconView);
							
							imageView.setImageDrawable(favorite ? RetailerListFragment.getYellowRetailerIcon(getActivity()) : RetailerListFragment.getRetailerIcon(getActivity()));

							// Loads a map page centred on the retailer's coordinates into the
							// expanded row's web view.
							expandedItemLayout.getMapView().loadUrl("http://www.shop-locator.example/app/mobile/map/?lat=" + retailer.getLatitude() + "&lng=" + retailer.getLongitude());
							
							expandedItemLayout.getExpandedNameView().setText(retailer.getName());
							
							expandedItemLayout.getExpandedAddressView().setText(retailer.getAddress());
							
							expandedItemLayout.getPhoneNumberView().setText(retailer.getPhone());
							
							expandedItemLayout.getEmailAddressView().setText(retailer.getEmail());
						}
					};
				}
				else {
					
					RetailerListCompactItemLayout compactItemLayout;
					if (convertView instanceof RetailerListCompactItemLayout) {
						
						compactItemLayout = (RetailerListCompactItemLayout)convertView;
					}
					else {
						
						compactItemLayout = (RetailerListCompactItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailers_compact_item, null);
					}
					compactItemLayout.setListener(this);
					
					// Same position-as-id scheme as the expanded row, checked by the compact load
					// callback below.
					compactItemLayout.setId(position);
					
					compactItemLayout.setBackgroundColor(Color.parseColor((position % 2 > 0 ? "#EBEBEB" : "#F7F7F7")));
					
					// Cleared for the same reason as in the expanded row: a recycled compact view
					// could otherwise show stale text until load completes.
					compactItemLayout.getNameView().setText(null);
					
					compactItemLayout.getAddressView().setText(null);

					retailerItemLayout = compactItemLayout;

					loadCallback = new Runnable() {
						
						@Override
						public void run() {
							
							if (compactItemLayout.getId() != row) return;
							
							compactItemLayout.getNameView().setText(retailer.getName());
							
							compactItemLayout.getAddressView().setText(retailer.getAddress());

							View itemView = compactItemLayout.getFavoriteButton();
							
							ImageView imageView = (ImageView)itemView.findViewById(R.id.favoriteImageView);
							
							imageView.setImageDrawable(retailer.getFavorite() ? ResultScreen.loadFavoriteOn(getActivity()) : ResultScreen.loadFavoriteOff(getActivity()));
						}
					};
				}
				
				// loadCallback is handed to retailer.load to fill the row; the position check inside
				// it guards against recycled views.
				retailer.load(loadCallback);
				
				return retailerItemLayout;
			}
			
			// Reached only if a ListItemType has no case above; each of the four current values
			// returns inside the switch.
			return null;
		}
	}
}
