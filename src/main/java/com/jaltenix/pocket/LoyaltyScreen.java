/*
 * Shows the main loyalty list: a points balance row, a how-to row that switches between a compact
 * and an expanded form, and a main row whose buttons lead to the points, basket, contact and trip
 * screens or back home. The single adapter is the listener for every row callback. It switches the
 * how-to form by calling replace with the old and new row kind, and getView inflates the layout
 * matching each kind. The balance row is bound twice: first with the value loadFidelityPoints
 * returns at once, then again when its callback delivers points. Each binding also updates the
 * navigation bar counter.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.Basket;

import java.util.ListIterator;
import java.util.Stack;

public class LoyaltyScreen extends BaseFragment {
    /**
     * ExpandedHowTo is not among the initial rows; it only appears when it replaces CompactHowTo.
     */
    enum LoyaltyItem { Balance, CompactHowTo, ExpandedHowTo, Main }

    ListView listView;
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_screen;
    }

    @Override
    public NavigationController.ToolbarItem getNavigationMode() {
        // Marks the loyalty toolbar item as current while this screen is shown.
        return NavigationController.ToolbarItem.Loyalty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fid\u00e9lit\u00e9");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setListView((ListView)view.findViewById(R.id.listView));
        // The initial rows are the balance, the compact how-to and the main actions, in that
        // order.
        listView.setAdapter(new LoyaltyAdapter(getNavigationController(), 0, new LoyaltyItem[] { LoyaltyItem.Balance, LoyaltyItem.CompactHowTo, LoyaltyItem.Main }));
        return view;
    }

    class LoyaltyAdapter extends BaseListAdapter<LoyaltyItem> implements LoyaltyListCompactHowToItemLayout.Listener, LoyaltyListExpandedHowToItemLayout.Listener, LoyaltyListMainItemLayout.Listener {

        public LoyaltyAdapter(Context context, int resource, LoyaltyItem[] values) {
            super(context, resource, values);
        }

        @Override
        public void onItemClicked(LoyaltyListCompactHowToItemLayout layout) {
            // Tapping the compact row swaps that kind for the expanded one; the method below swaps
            // it back.
            replace(LoyaltyItem.CompactHowTo, LoyaltyItem.ExpandedHowTo);
        }

        @Override
        public void onItemClicked(LoyaltyListExpandedHowToItemLayout layout) {
            replace(LoyaltyItem.ExpandedHowTo, LoyaltyItem.CompactHowTo);
        }

        @Override
        public void onSampleClicked(LoyaltyListMainItemLayout layout) {
            // Go back to the nearest home screen on the stack
            Stack<BaseFragment> list = getNavigationController().getFragmentStack();
            // Starting the iterator at size() makes previous() scan from the top of the stack
            // down, so the nearest HomeScreen wins.
            ListIterator<BaseFragment> iterator = list.listIterator(list.size());
            BaseFragment homeScreen = null;

            while (iterator.hasPrevious()) {
                BaseFragment element = iterator.previous();
                if (element instanceof HomeScreen) {
                    homeScreen = element;
                    break;
                }
            }
            // If no HomeScreen was found, null is what gets passed here.
            getNavigationController().popFragment(homeScreen);
        }

        @Override
        public void onPointsClicked(LoyaltyListMainItemLayout layout) {
            getNavigationController().pushFragmentIfIdle(new LoyaltyPointsScreen());
        }

        @Override
        public void onCurrentRequestClicked(LoyaltyListMainItemLayout layout) {
            Basket basket = Basket.getInstance();
            // A non-empty basket opens the basket screen. An empty one opens a dialog instead,
            // whose OK button runs the same return-home path as the sample button.
            if (basket.getSelections().size() > 0)
                getNavigationController().pushFragmentIfIdle(new LoyaltyBasketScreen());
            else {
                AlertDialogFragment.AlertDialogBuilder builder;
                try {
                    builder = new AlertDialogFragment.AlertDialogBuilder(getContext());
                } catch (AlertDialogFragment.AlertHostException e) {
                    e.printStackTrace();
                    // If no alert host is available, the tap does nothing.
                    return;
                }
                builder.setTitle(Localization.translate("txt_091")).setDescription(Localization.translate("txt_129")).
                        setOkButton(Localization.translate("txt_086"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSampleClicked(null);
                    }
                }).setCancelButton(Localization.translate("txt_143"), null).show();
            }
        }

        @Override
        public void onContactClicked(LoyaltyListMainItemLayout layout) {
            getNavigationController().pushFragmentIfIdle(new LoyaltyContactScreen());
        }

        @Override
        public void onTripClicked(LoyaltyListMainItemLayout layout) {
            getNavigationController().pushFragmentIfIdle(new LoyaltyTripScreen());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LoyaltyItem item = getItem(position);
            NavigationController controller = getNavigationController();
            switch (item) {
                case Balance: {
                    LoyaltyListBalanceItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyListBalanceItemLayout)
                        layout = (LoyaltyListBalanceItemLayout) convertView;
                    else
                        layout = (LoyaltyListBalanceItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_list_balance_item, null);
                    // This final copy exists so the anonymous callback can capture it, because
                    // layout itself is reassigned above.
                    final LoyaltyListBalanceItemLayout theLayout = layout;
                    // loadFidelityPoints returns a value right away, and that value is bound at
                    // once. The callback binds again when points arrive, writing to the row object
                    // captured in theLayout.
                    int points = AccountManager.getInstance().loadFidelityPoints(new AccountManager.PointsCallback() {
                        @Override
                        public void onPointsLoaded(int points) {
                            bindBalance(theLayout, points);
                        }
                    });
                    bindBalance(layout, points);
                    return layout;
                }
                case CompactHowTo: {
                    LoyaltyListCompactHowToItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyListCompactHowToItemLayout)
                        layout = (LoyaltyListCompactHowToItemLayout) convertView;
                    else {
                        layout = (LoyaltyListCompactHowToItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_list_compact_how_to_item, null);
                        // The expand listener is attached only on inflation; a recycled compact
                        // row already has it.
                        layout.setOnExpandButtonClickedListenerer(this);
                    }
                    return layout;
                }
                case ExpandedHowTo: {
                    LoyaltyListExpandedHowToItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyListExpandedHowToItemLayout)
                        layout = (LoyaltyListExpandedHowToItemLayout) convertView;
                    else {
                        layout = (LoyaltyListExpandedHowToItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_list_expanded_how_to_item, null);
                        // Likewise for the close listener, which drives the swap back to the
                        // compact row.
                        layout.setOnCloseButtonClickedListenerer(this);
                    }
                    return layout;
                }
                case Main: {
                    LoyaltyListMainItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyListMainItemLayout)
                        layout = (LoyaltyListMainItemLayout) convertView;
                    else {
                        layout = (LoyaltyListMainItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_list_main_item, null);
                        layout.setListener(this);
                    }
                    return layout;
                }
                default:
                    return null;
            }
        }

        /**
         * A null layout is ignored. Otherwise the row text and the navigation bar points are set
         * to the same string, on both the immediate and the callback binding.
         */
        void bindBalance(LoyaltyListBalanceItemLayout layout, int balance) {
            if (layout == null)
                return;
            String balanceString = balance + "";
            layout.getBalanceTextView().setText(balanceString);
            getNavigationController().getNavigationBarController().getPointsTextView().setText(balanceString);
        }
    }
}
