/*
 * Lists worksites from WorksiteManager in one of two modes, chosen by WorkplacesData.mine, and
 * setData must run before the view is created. In own mode a trash toggle slides delete icons in;
 * a tap then deletes the worksite after confirmation, or otherwise opens its products. In
 * selection mode, taps toggle worksites, and an Add row increments the product reference in the
 * data's subtitle on each selected worksite. onCreateView builds a list of row types: a create
 * row, an optional top Add row, one Item row per worksite, then a bottom Add row in selection
 * mode. The adapter maps row positions back to worksite indices.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.api.WorksiteManager;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkplacesScreenFragment extends BaseFragment {

	/**
	 * Shared by every instance once loaded; the first caller's context is the one used to load
	 * each drawable.
	 */
	static Drawable selectedDrawable;
	static Drawable unselectedDrawable;
	
	public static Drawable getSelectedDrawable(Context context) {

		if (selectedDrawable == null) {
			selectedDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.workplace_selected);
		}
		
		return selectedDrawable;
	}
	
	public static Drawable getUnselectedDrawable(Context context) {

		if (unselectedDrawable== null) {
			unselectedDrawable= android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.workplace_unselected);
		}
		
		return unselectedDrawable;
	}
	
	/**
	 * Holds what the screen shows. items is replaced in onCreateView by a copy of
	 * WorksiteManager's list, and subtitle is the reference passed to Worksite.increment.
	 */
	public static class WorkplacesData {

		String title;
		String subtitle;
		List<WorksiteManager.Worksite> items;
		boolean mine;

		public WorkplacesData(String title, String subtitle, List<WorksiteManager.Worksite> items, boolean mine) {

			setTitle(title);
			setSubtitle(subtitle);
			setItems(items);
			setMine(mine);
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public void setItems(List<WorksiteManager.Worksite> items) {
			this.items = items;
		}
		
		public void setMine(boolean mine) {
			this.mine = mine;
		}
		
		public String getSubtitle() {
			return subtitle;
		}
		
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		
		public List<WorksiteManager.Worksite> getItems() {
			return items;
		}

		public boolean isMine() {
			return mine;
		}
	}
	
	/**
	 * CompactCreate and ExpandedCreate are the two states of the first row. Item entries carry no
	 * data: getView binds each one to a worksite by its position.
	 */
	enum ItemType {
		
		CompactCreate,
		ExpandedCreate,
		Item,
		Add
	}
	
	TextView titleView;
	SLVButton trashButton;
	ListView listView;
	
	boolean editing;
	
	WorkplacesData data;
	
	/**
	 * Worksites picked in selection mode; matched with contains, so Worksite equality decides what
	 * counts as selected.
	 */
	List<WorksiteManager.Worksite> selectedItems;
	
	public void setListView(ListView listView) {

		this.listView = listView;
	}
	
	public void setTitleView(TextView titleView) {

		this.titleView = titleView;
	}
	
	public void setTrashButton(SLVButton trashButton) {

		this.trashButton = trashButton;
	}
	
	public void setData(WorkplacesData data) {

		this.data = data;
	}
	
	public void setSelectedItems(List<WorksiteManager.Worksite> items) {

		this.selectedItems = items;
	}
	
	public void setEditing(boolean editing) {

		this.editing = editing;
	}
	
	/**
	 * True only in selection mode with five or more worksites, e.g. 5 gives true and 4 false. It
	 * then adds an Add row right after the create row, which shifts every Item row down by one. It
	 * uses the current item count, so it can change when a worksite is created.
	 */
	boolean hasAddRow() {

		return !data.isMine() && (data.getItems().size() > 4);
	}

	public boolean isEditing() {
		return this.editing;
	}

	/**
	 * Flips the flag, then animates the trash icon of each visible item row over 250 ms. Its left
	 * margin slides from minus its width to 0 when entering edit mode and back when leaving. Rows
	 * bound later get their margin in getView instead.
	 */
	void toggleEditing() {

		setEditing(!isEditing());

		int childCount = listView.getChildCount();

		for (int i = 0; i <= childCount; i++) {

			View child = listView.getChildAt(i);
			
			if (child instanceof WorkplacesListItemLayout) {
				
				final View trashImageView = ((WorkplacesListItemLayout) child).getTrashImageView();
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) trashImageView.getLayoutParams();

				final int animStartLeftMargin = isEditing() ? -trashImageView.getWidth() : 0;
				final int animEndLeftMargin = isEditing() ? 0 : -trashImageView.getWidth();

				Animation animation = new Animation() {

				    @Override
				    protected void applyTransformation(float interpolatedTime, Transformation t) {

				    	// Linear interpolation, e.g. width 60 entering edit mode at half time
				    	// gives -60 + 60 * 0.5 = -30.
				    	layoutParams.leftMargin = animStartLeftMargin + (int) ((animEndLeftMargin - animStartLeftMargin) * interpolatedTime);
				    	trashImageView.requestLayout();
				    }
				}; 

				animation.setDuration(250);

				trashImageView.startAnimation(animation);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.workplaces_screen;
	}

	@Override
	public NavigationController.ToolbarItem getNavigationMode() {

		// Only own mode selects the Workplaces toolbar item; selection mode uses the base
		// fragment's mode.
		if (data.isMine()) {
			return NavigationController.ToolbarItem.Workplaces;
		} else {
			return super.getNavigationMode();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Restored by the system without its data, the screen has nothing to show.
		if (data == null) return null;

		AccountManager.getInstance().sendScreen(data.isMine() ? "Mes chantiers" : "Ajouter produit aux chantiers : " + data.getSubtitle());

		View root = super.onCreateView(inflater, container, savedInstanceState);

		setTitleView((TextView) root.findViewById(R.id.titleView));
		setTrashButton((SLVButton) root.findViewById(R.id.trashButton));
		setListView((ListView) root.findViewById(R.id.listView));
		
		// Selection starts empty each time the view is built.
		setSelectedItems(new ArrayList<WorksiteManager.Worksite>());
		
		titleView.setText(data.getTitle());

		if (data.isMine()) {

			trashButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					toggleEditing();
				}
			});
		} else {

			// INVISIBLE rather than GONE keeps the button's space in the layout.
			trashButton.setVisibility(View.INVISIBLE);
		}
		
		List<WorksiteManager.Worksite> items = WorksiteManager.getInstance().getWorksites();
		// A copy, so adding to or removing from data's list leaves WorksiteManager's list as it
		// is. A null list gives no Item rows.
		data.setItems(items != null ? new ArrayList<>(items) : new ArrayList<WorksiteManager.Worksite>());

		List<ItemType> adapterItems = new ArrayList<>();
		
		adapterItems.add(ItemType.CompactCreate);
		
		// e.g. selection mode with 5 worksites gives CompactCreate, Add, five Items, Add: 8 rows.
		if (hasAddRow()) {
			adapterItems.add(ItemType.Add);
		}
		
		for (WorksiteManager.Worksite item : data.getItems()) {

			adapterItems.add(ItemType.Item); 
		}

		if (!data.isMine()) {
			adapterItems.add(ItemType.Add);
		}
		
		listView.setAdapter(new WorkplacesAdapter(getActivity(), 0, adapterItems));
		
		return root;
	}

	/**
	 * Acts as the listener for every row type, so all row callbacks end here. Its item list holds
	 * the row types and is edited through the inherited replace, insert and remove.
	 */
	class WorkplacesAdapter extends BaseListAdapter<ItemType> implements WorkplacesListAddItemLayout.AddItemLayoutListener,
															WorkplacesListCompactCreateItemLayout.ExpandButtonClickedListener,
															WorkplacesListExpandedCreateItemLayout.CreateItemListener,
															WorkplacesListItemLayout.ItemSelectedListener {

		public WorkplacesAdapter(Context context, int resource, List<ItemType> items) {

			super(context, resource, items);
		}
		
		/**
		 * Increments the reference on each selected worksite, then closes this screen; with
		 * nothing selected it only closes.
		 */
		@Override
		public void onAddButtonClicked(WorkplacesListAddItemLayout view) {

			// Update liste chantiers pour incrémenter les références
			for (WorksiteManager.Worksite worksite : selectedItems) {

				worksite.increment(data.getSubtitle());
			}
			
			getNavigationController().popCurrentFragment();
		}
		
		/**
		 * Swaps the row type; the next getView for that row inflates the expanded layout.
		 */
		@Override
		public void onExpandButtonClicked(WorkplacesListCompactCreateItemLayout view) {

			replace(ItemType.CompactCreate, ItemType.ExpandedCreate);
		}
		
		@Override
		public void onCloseClicked(WorkplacesListExpandedCreateItemLayout view) {

			replace(ItemType.ExpandedCreate, ItemType.CompactCreate);
		}
		
		/**
		 * Turns the row's list position into an index in data's items by removing the create row
		 * and, when present, the top Add row, e.g. position 3 with an Add row gives item 1.
		 */
		@Override
		public void onItemSelected(final WorkplacesListItemLayout view) {

			int idx = listView.getPositionForView(view) - 1;
			
			if (hasAddRow()) {
				idx -= 1;
			}

			final WorksiteManager.Worksite worksite = data.getItems().get(idx);
			
			if(!data.isMine()) {

				// Toggles membership, then redraws only this row's indicator to match.
				if (selectedItems.contains(worksite)) {
					selectedItems.remove(worksite);
				} else {
					selectedItems.add(worksite);
				}

				view.getNextImageView().setImageDrawable(selectedItems.contains(worksite) ? getSelectedDrawable(getActivity()) : getUnselectedDrawable(getActivity()));
			} else {

				// While editing, a tap asks for confirmation. On OK the worksite is deleted
				// through WorksiteManager, dropped from data, and an Item entry is removed from
				// the adapter, so the number of Item rows keeps matching data.
				if (isEditing()) {
					
					AlertDialogBuilder dialog = null;

					try {
						// If the builder cannot be made, the tap is logged and dropped.
						dialog = new AlertDialogBuilder(getContext());
					} catch (AlertHostException e) {
						e.printStackTrace();
						return;
					}

					dialog.setTitle(Localization.translate("txt_090") + " " + worksite.getName())
							.setDescription(Localization.translate("txt_133"))
						    .setOkButton(Localization.translate("txt_090"), new DialogInterface.OnClickListener() {
						    	
								@Override
						        public void onClick(DialogInterface dialog, int whichButton) {

									WorksiteManager.getInstance().removeWorksite(worksite.getId());
									
									data.getItems().remove(worksite);
									
									((WorkplacesAdapter) listView.getAdapter()).remove(ItemType.Item);
						        }
						    })
						    .setCancelButton(Localization.translate("txt_146"), null).show();

				} else {

					// Outside edit mode, the worksite's contents load under a wait overlay. The
					// overlay is hidden and a result screen pushed whether or not onResult reports
					// an error.
					final NavigationController navigationController = getNavigationController();
					navigationController.showWaitOverlay(new Runnable() {

						@Override
						public void run() {

							// Retourner à la liste des produits avec ces infos
							worksite.load(new StatusCallback() {

								@Override
								public void onResult(boolean hasError) {

									navigationController.hideWaitOverlay(new Runnable() {

										@Override
										public void run() {

											List<WorkplaceResultScreen.Product> items = new ArrayList<>();

											// Each entry is read as a map whose Ref text gives the
											// product reference and whose Nb text is parsed as a
											// quantity, e.g. Nb "3" gives 3.
											List<Object> worksiteItems = worksite.getItems();

											if (worksiteItems != null) {

												for (Map<String,Object> entry : (List<Map<String,Object>>) (List<?>) worksiteItems) {

													WorkplaceResultScreen.Product product = new WorkplaceResultScreen.Product(entry.get("Ref").toString(), worksite.getId(), Integer.parseInt(entry.get("Nb").toString()));
													items.add(product);
												}
											}

											WorkplaceResultScreen workplaceResultScreen = new WorkplaceResultScreen();

											workplaceResultScreen.setDocument(new WorkplaceResultScreen.EstimateDocument(worksite, items));
											
											getNavigationController().pushFragmentIfIdle(workplaceResultScreen);
										}
									});
								}

								// Only onResult drives this screen.
								@Override
								public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {

								}
							});
						}
					});
				}
			}
		}

		@Override
		public void onAddClicked(WorkplacesListExpandedCreateItemLayout view) {

			// While the keyboard is showing, a tap only hides it; creating needs another tap.
			if (getNavigationController().isKeyboardVisible()) {

				getNavigationController().hideKeyboard();
				return;
			}

			final String name = view.getNameText().getText().toString();
			// Recorded before creating, because one more worksite can take the count from 4 to 5
			// and switch the top Add row on.
			final boolean hadAddRow = hasAddRow();

			final NavigationController navigationController = getNavigationController();

			navigationController.showWaitOverlay(new Runnable() {

				@Override
				public void run() {
					WorksiteManager.getInstance().createWorksite(name, new StatusCallback() {

						@Override
						public void onResult(final boolean hasError) {

							navigationController.hideWaitOverlay(new Runnable() {

								@Override
								public void run() {

									// On failure an alert is shown; the create row stays expanded
									// with its text.
									if (hasError) {

										AlertDialogBuilder dialog = null;

										try {
											dialog = new AlertDialogBuilder(getContext());
										} catch (AlertHostException e) {
											e.printStackTrace();
											return;
										}

										dialog.setTitle(Localization.translate("txt_089"))
												.setDescription(Localization.translate("txt_111"))
												.setCancelButton(Localization.translate("txt_142"), null)
												.show();
									} else {

										List<WorksiteManager.Worksite> worksiteList = WorksiteManager.getInstance().getWorksites();
										
										if (worksiteList != null) {

											// The new worksite is taken to be the last entry of
											// the manager's list and is appended to data.
											data.getItems().add(worksiteList.get(worksiteList.size() - 1));
											setNotifyOnChange(false);
											
											// Slot 1 is right after the create row. If this
											// creation turned on hasAddRow, an Add row goes there
											// first and the Item entry follows at slot 2.
											int insertIndex = 1;
											
											if (hasAddRow() && !hadAddRow) {
												insert(ItemType.Add, insertIndex++);
											}
											
											insert(ItemType.Item, insertIndex);
											// The create row collapses back to its compact form
											// after the worksite is added.
											replace(ItemType.ExpandedCreate, ItemType.CompactCreate);
										}
									}
								}
							});
						}

						@Override
						public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {

						}
					});
				}
			});
		}
		
		/**
		 * convertView is reused only when it is already the right row class; otherwise the row for
		 * the type is inflated. Create and Add rows carry no per-row data, so a reused one is
		 * returned unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemType item = getItem(position);
			
			switch (item) {

				case CompactCreate: {

					if (convertView instanceof WorkplacesListCompactCreateItemLayout) {
						return convertView;
					}
					
					WorkplacesListCompactCreateItemLayout view = (WorkplacesListCompactCreateItemLayout) getActivity().getLayoutInflater().inflate(R.layout.workplaces_list_compact_create_item, null);
					view.setOnExpandButtonClickedListener(this);
					
					return view;
				}
				case ExpandedCreate: {

					if (convertView instanceof WorkplacesListExpandedCreateItemLayout) {
						return convertView;
					}
					
					WorkplacesListExpandedCreateItemLayout view = (WorkplacesListExpandedCreateItemLayout) getActivity().getLayoutInflater().inflate(R.layout.workplaces_list_expanded_create_item, null);
					view.setListener(this);

					return view;
				}
				case Add: {

					if (convertView instanceof WorkplacesListAddItemLayout) {
						return convertView;
					}

					WorkplacesListAddItemLayout view = (WorkplacesListAddItemLayout) getActivity().getLayoutInflater().inflate(R.layout.workplaces_list_add_item, null);
					view.setOnAddButtonClickedListener(this);

					return view;
				}
				case Item: {

					// Same position-to-index mapping as in onItemSelected.
					int itemIdx = position - 1;
					int layout = data.isMine() ? R.layout.workplaces_list_item : R.layout.workplaces_list_selection_item;

					WorkplacesListItemLayout view;

					if (convertView instanceof WorkplacesListItemLayout) {
						view = (WorkplacesListItemLayout)convertView;
					} else {
						view = (WorkplacesListItemLayout) getActivity().getLayoutInflater().inflate(layout, null);
					}

					if (hasAddRow()) {
						itemIdx -= 1;
					}

					WorksiteManager.Worksite worksite = data.getItems().get(itemIdx);
					
					view.setOnItemSelectedListener(this);
					// Alternates shading by item index, e.g. index 0 gets #F7F7F7 and index 1
					// #EBEBEB.
					view.setBackgroundColor(Color.parseColor((itemIdx % 2) > 0 ? "#EBEBEB" : "#F7F7F7"));
					view.getNameView().setText(Localization.translate("txt_152") + worksite.getName());

					if(data.isMine()) {
						
						// A recycled row may keep an animated margin, so it is reset on every
						// bind: 0 when editing, otherwise minus the width declared in its layout
						// params.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getTrashImageView().getLayoutParams();
						layoutParams.leftMargin = isEditing() ? 0 : -layoutParams.width;
						view.getTrashImageView().setLayoutParams(layoutParams);
					} else {

						// Shows whether this worksite is in the current selection, using the
						// shared drawables.
						view.getNextImageView().setImageDrawable(selectedItems.contains(worksite) ? getSelectedDrawable(getActivity()) : getUnselectedDrawable(getActivity()));
					}
					
					return view;
				}
			}
			
			return null;
		}
	}
}
