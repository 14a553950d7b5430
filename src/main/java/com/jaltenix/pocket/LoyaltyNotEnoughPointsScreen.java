/*
 * Shows that the user lacks enough points, with three rows: the balance, a how-to row, and a row
 * of actions. The balance row shows AccountManager's available points and copies the same value
 * into the navigation bar. The action row either opens LoyaltyPointsScreen to add points or closes
 * this screen.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

public class LoyaltyNotEnoughPointsScreen extends BaseFragment {

    /**
     * List rows in display order; getView builds one view per kind.
     */
    enum NotEnoughPointsItemType {
        Balance,
        HowTo,
        Main
    }

    ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_result_not_enough_points_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fidélité : Solde insuffisant");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setListView((ListView) view.findViewById(R.id.listView));

        listView.setAdapter(new NotEnoughPointsListAdapter(getNavigationController(), 0, new NotEnoughPointsItemType[] {
                NotEnoughPointsItemType.Balance,
                NotEnoughPointsItemType.HowTo,
                NotEnoughPointsItemType.Main
        }));

        return view;
    }

    class NotEnoughPointsListAdapter extends BaseListAdapter<NotEnoughPointsItemType> implements LoyaltyResultNotEnoughPointsListMainItemLayout.Listener {

        public NotEnoughPointsListAdapter(Context context, int resource, NotEnoughPointsItemType[] objects) {
            super(context, resource, objects);
        }

        /**
         * Writes the same text to the row and the navigation bar's points view so both agree; it
         * does nothing for a null row.
         */
        void updateBalance(LoyaltyListBalanceItemLayout balanceItemLayout, int points) {
            if (balanceItemLayout == null)
                return;
            final String pointsStr = "" + points;
            balanceItemLayout.getBalanceTextView().setText(pointsStr);
            getNavigationController().getNavigationBarController().getPointsTextView().setText(pointsStr);
        }

        @Override
        public void onAddPoints(LoyaltyResultNotEnoughPointsListMainItemLayout layout) {
            LoyaltyPointsScreen pointsScreen = new LoyaltyPointsScreen();
            // A new LoyaltyPointsScreen is created on each tap and handed to pushFragmentIfIdle.
            getNavigationController().pushFragmentIfIdle(pointsScreen);
        }

        @Override
        public void onCancel(LoyaltyResultNotEnoughPointsListMainItemLayout layout) {
            getNavigationController().popCurrentFragment();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LoyaltyNotEnoughPointsScreen.NotEnoughPointsItemType type = getItem(position);
            final NavigationController controller = getNavigationController();
            switch (type) {
                case Balance:
                    final LoyaltyListBalanceItemLayout balanceItemLayout;
                    // Unlike the other rows, a recycled balance row is filled again, so it shows
                    // the current value every time it is bound.
                    if (convertView != null
                            && convertView instanceof LoyaltyListBalanceItemLayout)
                        balanceItemLayout = (LoyaltyListBalanceItemLayout) convertView;
                    else
                        balanceItemLayout = (LoyaltyListBalanceItemLayout) controller.
                                getLayoutInflater().inflate(R.layout.loyalty_list_balance_item, null);
                    // Uses the locally held available points; no loading call is made here.
                    updateBalance(balanceItemLayout, AccountManager.getInstance().getAvailablePoints());
                    return balanceItemLayout;
                case HowTo:
                    if (convertView != null
                            && convertView instanceof LoyaltyResultNotEnoughPointsListHowToItemLayout)
                        return convertView;
                    // The how-to row is inflated without a listener or data binding.
                    return controller.getLayoutInflater().inflate(R.layout.loyalty_result_not_enough_points_list_how_to_item, null);
                case Main:
                    if (convertView != null
                            && convertView instanceof LoyaltyResultNotEnoughPointsListMainItemLayout)
                        return convertView;
                    LoyaltyResultNotEnoughPointsListMainItemLayout mainItemLayout = (LoyaltyResultNotEnoughPointsListMainItemLayout) controller.
                            getLayoutInflater().inflate(R.layout.loyalty_result_not_enough_points_list_main_item, null);
                    // The adapter receives the add-points and cancel actions of this row.
                    mainItemLayout.setListener(this);
                    return mainItemLayout;
            }
            return null;
        }
    }
}
