/*
 * Shows a retailer search result as a list whose first row is a web map. Each Retailer fills
 * itself lazily from two server calls, one for details and one for favorite status, and runs its
 * callback only after both have answered. The adapter draws compact rows or, once a retailer is in
 * selectedRetailers, only the map and one expanded row. Taps on rows, the map page and favorite
 * buttons change that selection or the favorite state and refresh the list. loadedRetailers
 * gathers loaded retailers from the first ten, and buildMapUrl puts their coordinates on the map.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.ProFavorites;
import com.jaltenix.pocket.api.StatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetailerListFragment extends BaseFragment {
	/**
	 * Holder for a search result: the retailers to list and an optional name, which is used for
	 * screen tracking when set.
	 */
	public static class RetailerResult {
		String name;
		List<Retailer> retailers;
		public RetailerResult(List<Retailer> retailers){
			this.setRetailers(retailers);
		}
		public RetailerResult(List<Retailer> retailers, String name){
			this.setName(name);
			this.setRetailers(retailers);
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setRetailers(List<Retailer> retailers) {
			this.retailers = retailers;
		}
		public List<Retailer> getRetailers() {
			return retailers;
		}
	}
	/**
	 * Retailer known at first only by its code; the other fields stay null until load fills them.
	 */
	public static class Retailer
	{
		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}
		public boolean isLoaded() {
			return loaded;
		}
		boolean loaded;
		public void setLongitude(Float longitude) {
			this.longitude = longitude;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public void setFavorite(Boolean favorite) {
			this.favorite = favorite;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public Retailer(String code)
		{
			setLoaded(false);
			setCode(code);
		}
		/**
		 * If the retailer is already loaded and a callback is given, the callback runs at once and
		 * no request is sent. Otherwise both requests go out, and their replies may arrive in
		 * either order.
		 */
		void load(final Runnable callback)
		{
			if(isLoaded() && callback != null)
			{
				callback.run();
				return;
			}
			ApiClient.getInstance().getDistrib(code, new ApiClient.Callback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(String body, Object response, int statusCode) {
					// Empty values and 0,0 coordinates are set first. A null response therefore
					// still leaves every detail field non-null and lets notifyIfReady pass, and a
					// coordinate that fails to parse stays 0.
					setName("");
					setAddress("");
					setPhone("");
					setEmail("");
					setLatitude(0F);
					setLongitude(0F);
					Map<String, Object> map = (Map<String, Object>)response;
					if(response != null)
					{
						setName((String)map.get("Societe"));
						// The address joins three parts: with parts A, B and C it is A, then a
						// line break, then "B C".
						setAddress((String)map.get("Adresse2") + "\n" + (String)map.get("CPostal") + " " + (String)map.get("Ville"));
						// Dots become spaces, so "01.23.45" is stored as "01 23 45".
						setPhone(((String)map.get("Tel")).replace(".", " "));
						setEmail((String)map.get("Mail"));
						try
						{
							setLatitude(Float.parseFloat((String)map.get("Lat")));
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
						try
						{
							setLongitude(Float.parseFloat((String)map.get("Lng")));
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}					
					notifyIfReady(callback);
				}
			});
			// Runs alongside the details request; whichever of the two replies comes last gets
			// through the null checks in notifyIfReady.
			ProFavorites.getInstance().checkFavorite(code, new StatusCallback() {
				public void onResult(boolean hasError) {}
				public void onResultDetailed(boolean exists, boolean hasAuthorizationError) {
					setFavorite(exists);
					notifyIfReady(callback);
				}
			});
		}
		/**
		 * Needs all seven fields set. Name through longitude come from the details reply, and
		 * favorite comes from the favorite check. On a first load, only the later of the two
		 * replies gets past these checks, marks the retailer loaded and runs the callback.
		 */
		void notifyIfReady(Runnable callback)
		{
			if(name == null) return;
			if(address == null) return;
			if(phone == null) return;
			if(email == null) return;
			if(latitude == null) return;
			if(longitude == null) return;
			if(favorite == null) return;
			setLoaded(true);
			if(callback != null)
				callback.run();
		}
		public void setLatitude(Float latitude) {
			this.latitude = latitude;
		}
		public String getName() {
			return name;
		}
		public String getAddress() {
			return address;
		}
		public String getPhone() {
			return phone;
		}
		public Boolean getFavorite() {
			return favorite;
		}
		public String getEmail() {
			return email;
		}
		public Float getLatitude() {
			return latitude;
		}
		public Float getLongitude() {
			return longitude;
		}
		public String getCode() {
			return code;
		}
		String code;
		String name;
		String address;
		String phone;
		String email;
		Float latitude;
		Float longitude;
		Boolean favorite;
	}
	
	/**
	 * Builds one of two URL shapes. With a selection, it gives one point at the first selected
	 * retailer plus that retailer's index in the full result. Otherwise, it centers on the mean of
	 * all loaded retailers, lists each one as lat0/lng0, lat1/lng1 and so on, and adds a zoom
	 * fitted to their spread.
	 */
	String buildMapUrl()
	{
		String url;
		if(selectedRetailers.size() > 0) { 
			Retailer retailer = selectedRetailers.get(0);
			url = "http://www.retailer-map.example/app/mobile/map/v2.php?count="+1+"&lat=" + retailer.getLatitude()+"&lng=" + retailer.getLongitude()+"&lat0=" + retailer.getLatitude()+"&lng0=" + retailer.getLongitude()+" &index="+searchResult.getRetailers().indexOf(retailer);
			return url;
		}
		else
		{	
			int index = 0;
			float latitude = 0F, longitude = 0F;
			int count = 0;
			for(Retailer retailer : loadedRetailers)
			{
				latitude += retailer.getLatitude();
				longitude += retailer.getLongitude();
				count++;
			}
			// With no loaded retailers, count stays 0, the division is skipped and the center is
			// 0,0.
			if(count > 0)
			{
				latitude /= count;
				longitude /= count;
			}
			url = "http://www.retailer-map.example/app/mobile/map/v2.php?count=" + count + "&lat="+latitude+"&lng="+longitude;
			float maxLat = -90F;
			float minLat = 90F;
			float maxLng = -180F;
			float minLng = 180F;

			for(Retailer retailer : loadedRetailers)
			{
				url += "&lat"+index+"="+retailer.getLatitude()+"&lng"+index+"="+retailer.getLongitude();
				index++;
				if(retailer.getLatitude() > maxLat)
					maxLat = retailer.getLatitude();
				if(retailer.getLatitude() < minLat)
					minLat = retailer.getLatitude();
				if(retailer.getLongitude() > maxLng)
					maxLng = retailer.getLongitude();
				if(retailer.getLongitude() < minLng)
					minLng = retailer.getLongitude();
			}
			float diffLat = maxLat - minLat;
			float diffLng = maxLng - minLng;
			// Zoom falls as the spread grows, with longitude divided by 10 and latitude by 4.
			// Points spanning 2 in each give max(0.2, 0.5) = 0.5, so 10 - 2.5 = 7.5, rounded to 8;
			// a single point gives 10.
			int zoom = Math.round(10F - 5F * Math.max(diffLng / 10F, diffLat / 4F));
			url += "&zoom=" + zoom;
			return url;			
		}
	}
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	ListView listView;
	RetailerResult searchResult;
	/**
	 * Retailers whose data has arrived, in arrival order. Both filling paths add only retailers
	 * among the first ten of the result, and map point indexes refer to this list.
	 */
	List<Retailer> loadedRetailers;
	/**
	 * When non-empty, only its first entry is shown, expanded; the readers below use only get(0).
	 */
	List<Retailer> selectedRetailers;
	public void setSearchResult(RetailerResult searchResult) {
		this.searchResult = searchResult;
	}
	public void setSelectedRetailers(List<Retailer> selectedRetailers) {
		this.selectedRetailers = selectedRetailers;
	}
	public List<Retailer> getSelectedRetailers() {
		return selectedRetailers;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.retailer_list_screen;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// searchResult must be set before the view is created, because it is read here without a
		// null check.
		if(searchResult.getName() != null)
			AccountManager.getInstance().sendScreen("Distributeurs : " + searchResult.getName().toLowerCase());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setListView((ListView)view.findViewById(R.id.listView));
		// The lists are created only on first use and kept when the view is recreated, so loaded
		// data and the current selection survive.
		if(loadedRetailers == null)
			loadedRetailers = new ArrayList<Retailer>();
		if(selectedRetailers == null)
			setSelectedRetailers(new ArrayList<Retailer>());
		// A result with exactly one retailer opens already expanded.
		if(searchResult.getRetailers().size() == 1)
			selectedRetailers.add(searchResult.getRetailers().get(0));
		this.listView.setAdapter(new RetailerListAdapter(getActivity(), 0, searchResult.getRetailers()));
		return view;
	}
	/**
	 * Position 0 is the map, and position n of 1 or more shows retailer n - 1. The adapter also
	 * receives the click callbacks of both row layouts.
	 */
	class RetailerListAdapter extends BaseListAdapter<Retailer>
	implements RetailerListCompactItemLayout.CompactItemListener,
	RetailerListExpandedItemLayout.ExpandedItemListener{

		public RetailerListAdapter(Context context, int resource, List<Retailer> objects) {
			super(context, resource, objects);
		}
		@Override
		public void onExpandClicked(RetailerListCompactItemLayout sender) {
			// Minus one because the map occupies list position 0.
			int pos = listView.getPositionForView(sender) - 1;
			selectedRetailers.add(getItem(pos));
			// With a selection, getCount drops to 2, so the list collapses to the map and this
			// retailer's expanded row; scrolling to 0 brings the map into view.
			notifyDataSetChanged();
			listView.setSelection(0);
		}
		@Override
		public void onCloseClicked(RetailerListExpandedItemLayout sender) {
			// An empty selection brings back the full list.
			selectedRetailers.clear();
			notifyDataSetChanged();
			listView.setSelection(0);
		}
		@Override
		public void onFavoriteClicked(RetailerListCompactItemLayout sender) {
			int pos = listView.getPositionForView(sender) - 1;
			Retailer retailer = getItem(pos);
			// Taps before the favorite check has answered are ignored.
			if(retailer.getFavorite() == null) return;
			retailer.setFavorite(!retailer.getFavorite());
			if(retailer.getFavorite())
				ProFavorites.getInstance().addFavorite(retailer.getCode());
			else
				ProFavorites.getInstance().removeFavorite(retailer.getCode());
			// Only the tapped row's icon is updated in place, without refreshing the whole list.
			ImageView favoriteImageView = (ImageView)sender.getFavoriteButton().findViewById(R.id.favoriteImageView);
			favoriteImageView.setImageDrawable(retailer.getFavorite() ? ResultScreen.loadFavoriteOn(getActivity()) :
				ResultScreen.loadFavoriteOff(getActivity()));
		}
		@Override
		public void onExpandedFavoriteClicked(RetailerListExpandedItemLayout sender) {
			// The expanded row shows the first selected retailer, so its favorite button acts on
			// that one.
			Retailer retailer = selectedRetailers.get(0);
			if(retailer.getFavorite() == null) return;
			retailer.setFavorite(!retailer.getFavorite());
			if(retailer.getFavorite())
				ProFavorites.getInstance().addFavorite(retailer.getCode());
			else
				ProFavorites.getInstance().removeFavorite(retailer.getCode());

			boolean favorite = retailer.getFavorite();
			TextView expandedFavoriteTitleView = (TextView)sender.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteTitleView);
			// Uses the same text, color, background and icon choice as the expanded row's
			// okCallback in getView, so both stay in step.
			expandedFavoriteTitleView.setText(Localization.translateCase(favorite ? "txt_166" : "txt_160", false)); 
			expandedFavoriteTitleView.setTextColor(Color.parseColor(favorite ? "#FFCE01" : "#444444"));
			sender.getExpandedFavoriteButton().setBackground(favorite ? getDarkSolidDrawable(getActivity()) : getYellowSolidDrawable(getActivity()));
			((ImageView)sender.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteIconView)).setImageDrawable(
					favorite ? getYellowRetailerIcon(getActivity()) : getRetailerIcon(getActivity())		
			);
		}

		@Override
		public void onAddressClicked(RetailerListExpandedItemLayout sender) {
			Retailer retailer = selectedRetailers.get(0);
			getNavigationController().openUrl("http://maps.google.com/?q="+retailer.getLatitude()+","+retailer.getLongitude());
		}
		@Override
		public void onPhoneClicked(RetailerListExpandedItemLayout sender) {
			String phoneNumber = selectedRetailers.get(0).getPhone();
			// A missing or blank number makes the tap do nothing.
			if(phoneNumber == null || phoneNumber.trim().equals("")) return;
			// Spaces are removed and the first "0" is replaced with "+33", so "01 23 45" becomes
			// "+3312345".
			String dialNumber = phoneNumber.replace(" ", "").replaceFirst("0", "+33");
			getNavigationController().callPhone(dialNumber);
		}
		@Override
		public void onEmailClicked(RetailerListExpandedItemLayout sender) {
			String emailAddress = selectedRetailers.get(0).getEmail();
			if(emailAddress == null || emailAddress.trim().equals("")) return;
			getNavigationController().openUrl("mailto:"+emailAddress);
		}
		
		@Override
		public int getCount() {
			// 1 -> map
			if(getSelectedRetailers().size() > 0) return 2;
			// Without a selection, every retailer gets a row after the map; for example, 5
			// retailers give 6 rows.
			return super.getCount() + 1;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row 0 reuses or inflates the map layout, routes taps on the map page back to the
			// list, and loads the map once enough retailers are loaded.
			if(position == 0)
			{
				RetailerListMapItemLayout mapItemLayout;
				if(convertView instanceof RetailerListMapItemLayout)
					mapItemLayout = (RetailerListMapItemLayout)convertView;
				else
					mapItemLayout = (RetailerListMapItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailer_list_map_item, null);
				final WebView webView = mapItemLayout.getWebView();
				webView.setWebViewClient(new WebViewClient(){
					boolean handleUri(Uri uri)
					{
						// Only links tagged src=web are taken over. Returning true stops the
						// WebView from navigating, and false lets it load the link.
						String source = uri.getQueryParameter("src");
						if("web".equals(source))
						{
							// While a retailer is selected, map taps are swallowed without
							// changing the selection.
							if(selectedRetailers.size() > 0) return true;
							String indexStr = uri.getQueryParameter("index");
							if(indexStr != null)
							{
								int index;
								try
								{
									index = Integer.parseInt(indexStr.trim());
								}
								catch (NumberFormatException e)
								{
									return true;
								}
								// The index refers to loadedRetailers, in the same order as the
								// lat/lng numbering in buildMapUrl. Unparsable or out-of-range
								// indexes are ignored.
								if(index >= 0 && index < loadedRetailers.size())
								{
									selectedRetailers.add(loadedRetailers.get(index));
									notifyDataSetChanged();
									listView.setSelection(0);
								}
							}							
							return true;
						}
						return false;
					}
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						Uri uri = request.getUrl();
						return handleUri(uri);
					}
					// Overload taking a plain string; both overloads share handleUri, so the same
					// rule holds whichever one the WebView calls.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Uri uri = Uri.parse(url);
						return handleUri(uri);
					}
				});
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDisplayZoomControls(false);
				webView.getSettings().setJavaScriptEnabled(true);
				
				// With a selection, the map waits for that retailer's coordinates before loading.
				if(selectedRetailers.size() > 0)
				{
					Retailer retailer = selectedRetailers.get(0);
					retailer.load(new Runnable() { 
						public void run() { 
							webView.loadUrl(buildMapUrl());
						}}
					);
				}
				else
				{
					// The map is drawn once ten retailers are loaded, or the whole result when it
					// is shorter. For example, a result of 4 loads the map after the 4th retailer
					// arrives.
					if(loadedRetailers.size() == 10 || (loadedRetailers.size() == searchResult.getRetailers().size()))
					{
						webView.loadUrl(buildMapUrl());
					}					
					else
					{
						int count = 0;
						// Starts loading the first ten retailers. Each callback records its
						// retailer only once and loads the map when the threshold above is met.
						for(final Retailer retailer : searchResult.getRetailers())
						{
							retailer.load(new Runnable() {
								public void run() {
									if(!loadedRetailers.contains(retailer))
										loadedRetailers.add(retailer);
									if(loadedRetailers.size() == 10 || (loadedRetailers.size() == searchResult.getRetailers().size()))
									{
										webView.loadUrl(buildMapUrl());
									}
								}}
							);
							count++;
							if(count == 10)
								break;
						}
					}
				}
				return mapItemLayout;
			}
			Retailer retailer;
			// With a selection, the single retailer row at position 1 shows the selected retailer;
			// otherwise position n shows item n - 1.
			if(selectedRetailers.size() > 0)				
				retailer = selectedRetailers.get(0);
			else
				retailer = getItem(position - 1);
			
			RelativeLayout retailerItemLayout; 
			Runnable okCallback;
			// Selected retailers get the expanded layout and others the compact one. A convert
			// view is reused only when it is of the same layout class.
			if(selectedRetailers.contains(retailer))
			{
				final RetailerListExpandedItemLayout layout;
				if(convertView instanceof RetailerListExpandedItemLayout)
					layout = (RetailerListExpandedItemLayout)convertView;
				else
					layout = (RetailerListExpandedItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailer_list_expanded_item, null);
				layout.setListener(this);
				// The row id marks which position this view currently shows. The load callback
				// checks it so that a recycled view is not filled with another row's retailer.
				layout.setId(position - 1);
				// Rows alternate shades: items at odd indexes, at positions 2, 4 and so on, get
				// the darker color.
				layout.setBackgroundColor(Color.parseColor((position - 1) % 2 > 0 ? "#EBEBEB" : "#F7F7F7"));
				retailerItemLayout = layout;
				// The view is cleared and reset to the not-favorite look, so a reused view shows
				// no stale data until the load callback runs.
				layout.getNameView().setText(null);
				layout.getAddressView().setText(null);
				ImageView imageView = (ImageView)layout.getFavoriteButton().findViewById(R.id.favoriteImageView);
				imageView.setImageDrawable(ResultScreen.loadFavoriteOff(getActivity()));
				
				TextView expandedFavoriteTitleView = (TextView)layout.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteTitleView);
				expandedFavoriteTitleView.setText(Localization.translateCase("txt_160", false));
				expandedFavoriteTitleView.setTextColor(Color.parseColor("#444444"));
				layout.getExpandedFavoriteButton().setBackground(getYellowSolidDrawable(getActivity()));
				((ImageView)layout.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteIconView)).setImageDrawable(getRetailerIcon(getActivity()));
				
				layout.getExpandedNameView().setText(null);  
				layout.getExpandedAddressView().setText(null); 
				layout.getPhoneNumberView().setText(null);
				layout.getEmailAddressView().setText(null);				
				final Retailer theRetailer = retailer;
				// Runs once the retailer is loaded, either at once or after both replies arrive,
				// and fills the collapsed part, the expanded part, the small map and the contact
				// fields.
				okCallback = new Runnable() {
					public void run() {
						if(layout.getId() != (position - 1)) return;
						ImageView imageView = (ImageView)layout.getFavoriteButton().findViewById(R.id.favoriteImageView);
						layout.getNameView().setText(theRetailer.getName());
						layout.getAddressView().setText(theRetailer.getAddress());
						boolean favorite = theRetailer.getFavorite();
						imageView.setImageDrawable(favorite ? ResultScreen.loadFavoriteOn(getActivity()) :
								ResultScreen.loadFavoriteOff(getActivity()));
						
						TextView expandedFavoriteTitleView = (TextView)layout.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteTitleView);
						expandedFavoriteTitleView.setText(Localization.translateCase(favorite ? "txt_166" : "txt_160", false));
						expandedFavoriteTitleView.setTextColor(Color.parseColor(favorite ? "#FFCE01" : "#444444"));
						layout.getExpandedFavoriteButton().setBackground(favorite ? getDarkSolidDrawable(getActivity()) : getYellowSolidDrawable(getActivity()));
						((ImageView)layout.getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteIconView)).setImageDrawable(
								favorite ? getYellowRetailerIcon(getActivity()) : getRetailerIcon(getActivity())		
						);
						// The small map is loaded only when the layout provides a map view.
						if(layout.getMapView() != null)
							layout.getMapView().loadUrl("http://www.retailer-map.example/app/mobile/map/?lat="+theRetailer.getLatitude()+"&lng="+theRetailer.getLongitude());							
						layout.getExpandedNameView().setText(theRetailer.getName());
						layout.getExpandedAddressView().setText(theRetailer.getAddress());
						layout.getPhoneNumberView().setText(theRetailer.getPhone());
						layout.getEmailAddressView().setText(theRetailer.getEmail());
					}
				};
			}
			else
			{
				final RetailerListCompactItemLayout layout;
				if(convertView instanceof RetailerListCompactItemLayout)
					layout = (RetailerListCompactItemLayout)convertView;
				else
					layout = (RetailerListCompactItemLayout)getActivity().getLayoutInflater().inflate(R.layout.retailer_list_compact_item, null);
				layout.setListener(this);
				layout.setId(position - 1);
				layout.setBackgroundColor(Color.parseColor((position - 1) % 2 > 0 ? "#EBEBEB" : "#F7F7F7"));
				retailerItemLayout = layout;
				layout.getNameView().setText(null);
				layout.getAddressView().setText(null);
				ImageView imageView = (ImageView)layout.getFavoriteButton().findViewById(R.id.favoriteImageView);
				// No favorite icon is shown until the favorite status is known.
				imageView.setImageDrawable(null);
				final Retailer theRetailer = retailer;
				okCallback = new Runnable() {
					public void run() {  
						// Recorded before the stale-view check, so retailers in the first ten rows
						// count toward the map threshold even if their view was reused.
						if(position - 1 < 10 && !loadedRetailers.contains(theRetailer))
							loadedRetailers.add(theRetailer);
						if(layout.getId() != (position - 1)) return;
						ImageView imageView = (ImageView)layout.getFavoriteButton().findViewById(R.id.favoriteImageView);
						layout.getNameView().setText(theRetailer.getName());
						layout.getAddressView().setText(theRetailer.getAddress());
						imageView.setImageDrawable(theRetailer.getFavorite() ? ResultScreen.loadFavoriteOn(getActivity()) : 
							ResultScreen.loadFavoriteOff(getActivity()));
					}
				};
			}
			// If the retailer is already loaded, the callback runs here, before the view is
			// returned; otherwise it runs later from the server replies.
			retailer.load(okCallback);
			return retailerItemLayout;
		}
	}
	/**
	 * Drawables are cached in static fields, loaded from the first context passed, and shared by
	 * all instances afterward.
	 */
	static Drawable darkSolidDrawable;
	public static Drawable getDarkSolidDrawable(Context context) {
		if(darkSolidDrawable == null)
			darkSolidDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_dark_solid);
		return darkSolidDrawable;
	}
	static Drawable yellowSolidDrawable;
	public static Drawable getYellowSolidDrawable(Context context) {
		if(yellowSolidDrawable == null) 
			yellowSolidDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_yellow_solid);
		return yellowSolidDrawable;
	}
	static Drawable yellowRetailerIcon;
	public static Drawable getYellowRetailerIcon(Context context) {
		if(yellowRetailerIcon == null) 
			yellowRetailerIcon = ContextCompat.getDrawable(context, R.drawable.tool_retailers_yellow);
		return yellowRetailerIcon;
	}
	static Drawable retailerIcon;
	public static Drawable getRetailerIcon(Context context) {
		if(retailerIcon == null) 
			retailerIcon = ContextCompat.getDrawable(context, R.drawable.tool_retailers);
		return retailerIcon;
	}
}
