/*
 * Lists the loyalty basket as a title row, one row per product reference in Basket and a final
 * main row with the balance and actions. Each row's kind comes from a LoyaltyRowType array built
 * in onCreateView, and a product row at list position p shows items.get(p − 1). refreshItems
 * rebuilds items when the basket's references change and pops the screen 500 ms after the basket
 * becomes empty. Tapping a product fetches its record behind a wait overlay and pushes
 * RecordsScreen over all the listed products.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.Basket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

public class LoyaltyBasketScreen extends BaseFragment {
	
	enum LoyaltyRowType {
		
		Title,
		Item,
		Main
	}
	
	/**
	 * Renders rows by type and handles the main row's add and ok actions.
	 */
	class LoyaltyBasketAdapter extends BaseListAdapter<LoyaltyRowType> implements LoyaltyBasketListMainItemLayout.ActionListener {

		public LoyaltyBasketAdapter(Context context, int resource,				
				LoyaltyRowType[] objects) {
			super(context, resource, objects);
		}

		/**
		 * Walks the stack from the top down to the nearest HomeScreen and pops back to it; home
		 * stays null if no HomeScreen is in the stack.
		 */
		@Override
		public void onAddClicked(LoyaltyBasketListMainItemLayout layout) {

			Stack<BaseFragment> stack = getNavigationController().getFragmentStack();
			ListIterator<BaseFragment> iter = stack.listIterator(stack.size());
			BaseFragment home = null;
			while (iter.hasPrevious()) {
				BaseFragment fragment = iter.previous();
				if (fragment instanceof HomeScreen) {
					home = fragment;
					break;
				}
			}
			
			getNavigationController().popFragment(home);	
		}

		/**
		 * Writes the balance both to the main row and to the navigation bar points label; a null
		 * layout is ignored.
		 */
		void updateBalance(LoyaltyBasketListMainItemLayout layout, int points) {
			if (layout == null) {
				return;
			}
			
			String pointsText = "" + points;
			layout.getBalanceTextView().setText(pointsText + " pts.");
			getNavigationController().getNavigationBarController().getPointsTextView().setText(pointsText);
		}
		
		@Override
		public void onOkClicked(LoyaltyBasketListMainItemLayout layout) {
			getNavigationController().pushFragmentIfIdle(new LoyaltyBasketSendFragment());
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final LoyaltyRowType item = getItem(position);
			
			NavigationController controller = getNavigationController();
		
			switch (item) {
			
			case Title:
				
				// Title rows carry no data, so a recycled title view is returned as-is.
				if (convertView != null && convertView instanceof LoyaltyBasketListTitleItemLayout) {
					return convertView;
				}
				else {
					return controller.getLayoutInflater().inflate(R.layout.loyalty_basket_list_title_item, null);
				}
				
			case Main:
				
				// A recycled main row is returned unchanged; only a newly inflated one registers
				// the listener and requests points. The returned value is shown at once and
				// replaced when onPointsLoaded delivers points.
				if (convertView != null && convertView instanceof LoyaltyBasketListMainItemLayout) {
					return convertView;
				}
				else {
					final LoyaltyBasketListMainItemLayout layout = 
							(LoyaltyBasketListMainItemLayout) controller.getLayoutInflater().inflate(R.layout.loyalty_basket_list_main_item, null);
					layout.setListener(this);
					
					int points = AccountManager.getInstance().loadFidelityPoints(new AccountManager.PointsCallback() {
						
						@Override
						public void onPointsLoaded(int points) {
							updateBalance(layout, points);
						}
					});
					updateBalance(layout, points);
					return layout;
				}
				
			case Item:
				
				// Position 0 is the title row, so product rows are offset by one: position 3 shows
				// items.get(2).
				final ResultScreen.Product product = items.get(position - 1);
				
				final LoyaltyBasketListItemLayout itemLayout;
				if (convertView != null && convertView instanceof LoyaltyBasketListItemLayout) {
					itemLayout = (LoyaltyBasketListItemLayout) convertView;
				}
				else {
					itemLayout = (LoyaltyBasketListItemLayout) getActivity().getLayoutInflater().inflate(R.layout.loyalty_basket_list_item, null);	
				}
				
				// The id tags the view with its current row. The asynchronous callbacks below
				// compare it with position and skip their update if the view has since been
				// recycled for another row.
				itemLayout.setId(position);
				// The old contents are cleared so a recycled view does not show the previous
				// product while details load.
				itemLayout.getProductImageView().setImageDrawable(null);
				itemLayout.getTitleView().setText(null);
				itemLayout.getReferenceView().setText(null);
				itemLayout.getSummaryView().setText(null);
				
				// Points come from the Basket entry for this product's reference.
				itemLayout.getPointsTextView().setText(String.valueOf(Basket.getInstance().getSelections().get(product.getReference())) + " pts.");
				
				product.fetchDetails(new Runnable() {
					
					@Override
					public void run() {

						if (itemLayout.getId() != position) {
							return;
						}
						
						itemLayout.getProductImageView().setImageDrawable(null);
						itemLayout.getTitleView().setText(product.getTitle());	
						itemLayout.getReferenceView().setText(Localization.translateClean("txt_151") + " : " + product.getReference());
						itemLayout.getSummaryView().setText(product.getSummary());
													
						product.loadImage((Activity) getContext(), new Runnable() {
							
							@Override
							public void run() {
								if (itemLayout.getId() != position) {
									return;
								}
								itemLayout.getProductImageView().setImageDrawable(product.getProductImage());
							}
						});
					}
				});
				
				return itemLayout;
				
			default:
				return null;
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.loyalty_basket_screen;
	}
	
	List<ResultScreen.Product> items;
	
	/**
	 * Loads items on the first call; after that it reloads only when the basket's reference set
	 * differs from items. Example: items {A,B} and basket {A,C} have equal sizes, but removeAll
	 * leaves {B}, so items are reloaded; items {A,B} with basket {B,A} leave the list as it is.
	 */
	void refreshItems(View fragmentView) {
		
		if (items == null) {
			loadItems();
			return;
		}
		
		// With an empty basket the screen pops itself after 500 ms and leaves items as they are.
		if (Basket.getInstance().getSelections().size() == 0) {
			fragmentView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					getNavigationController().popCurrentFragment();
				}
			}, 500);
			return;
		}
		
		Set<String> itemsRef = new HashSet<String>();
		for (ResultScreen.Product product : items) {
			itemsRef.add(product.getReference());
		}
		
		Set<String> basketRef = Basket.getInstance().getSelections().keySet();
		
		if (basketRef.size() != itemsRef.size()) {
			loadItems();
			return;
		}
		
		itemsRef.removeAll(basketRef);
		if (itemsRef.size() == 0) {
			return;
		}
		
		loadItems();
		
	}
	
	/**
	 * Creates one Product per basket reference, in keySet iteration order, holding only the
	 * reference; details are fetched later by getView.
	 */
	void loadItems() {
		items = new ArrayList<ResultScreen.Product>();
		for (String reference : Basket.getInstance().getSelections().keySet()) {
			items.add(new ResultScreen.Product(reference));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AccountManager.getInstance().sendScreen("Programme Fidélité : Récapitulatif");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		refreshItems(view);
		
		// Row layout: Title, one Item per product, then Main; two products give [Title, Item,
		// Item, Main].
		List<LoyaltyRowType> itemsList = new ArrayList<LoyaltyRowType>();
		LoyaltyRowType[] rowTypes;
		
		itemsList.add(LoyaltyRowType.Title);
		for (ResultScreen.Product item : this.items) {
			itemsList.add(LoyaltyRowType.Item);
		}
		itemsList.add(LoyaltyRowType.Main);
		
		rowTypes = new LoyaltyRowType[itemsList.size()];
		itemsList.toArray(rowTypes);
		
		ListView listView = (ListView) view.findViewById(R.id.listView);
		setListView(listView);
		
		// The navigation controller is passed as the adapter's Context.
		listView.setAdapter(new LoyaltyBasketAdapter(getNavigationController(), 0, rowTypes));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position,
					long id) {
				
				// The checks reject the title row (index −1) and the main row (index equal to
				// items.size()).
				final int itemIndex = position - 1;
				
				if (itemIndex < 0) {
					return;
				}
				
				if (itemIndex > items.size() - 1) {
					return;
				}
				
				final NavigationController controller = getNavigationController();
				
				controller.showWaitOverlay(new Runnable() {
					
					@Override
					public void run() {
						final ResultScreen.Product product = items.get(itemIndex);
						// Only the tapped product's record is fetched; the others are wrapped
						// unfetched, matched by identity, and RecordsScreen opens at itemIndex.
						final ProductLoader.ProductRecord productRecord = new ProductLoader.ProductRecord(product);	
						productRecord.fetchData(new Runnable() {
							
							@Override
							public void run() {
								controller.hideWaitOverlay(new Runnable() {
									
									@Override
									public void run() {
										RecordsScreen recordsScreen = new RecordsScreen();
										List<ProductLoader.ProductRecord> records = new ArrayList<ProductLoader.ProductRecord>();
										for (ResultScreen.Product item : items) {
											records.add(item == product ? productRecord : new ProductLoader.ProductRecord(item));
										}
										recordsScreen.setState(new RecordsScreen.RecordsState(records, itemIndex));
										controller.pushFragmentIfIdle(recordsScreen);
									}
								});
							}
						});
					}
				});
			}
		});
		
		return view;
	}
	
	ListView listView;
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
}
