/*
 * Lets the user add points by photographing or choosing bill images. The list shows the balance, a
 * how-to row, and an action row. The action row asks NavigationController for one camera image or
 * several gallery images, and the adapter receives the result through its bitmap and images
 * callbacks. Each result opens a new LoyaltyBillScreen with the image preset, plus the full list
 * as pages when several were picked. The balance row reloads points and updates both the row and
 * the navigation bar.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.util.List;

public class LoyaltyPointsScreen extends BaseFragment {

    enum PointsItemType {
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
        return R.layout.loyalty_points_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fidélité : Créditer");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setListView((ListView) view.findViewById(R.id.listView));

        listView.setAdapter(new PointsListAdapter(getNavigationController(), 0, new LoyaltyPointsScreen.PointsItemType[] {
                LoyaltyPointsScreen.PointsItemType.Balance,
                LoyaltyPointsScreen.PointsItemType.HowTo,
                LoyaltyPointsScreen.PointsItemType.Main
        }));

        return view;
    }

    class PointsListAdapter extends BaseListAdapter<PointsItemType> implements LoyaltyPointsListMainItemLayout.Listener, NavigationController.BitmapCallback, NavigationController.ImagesCallback {

        public PointsListAdapter(Context context, int resource, PointsItemType[] objects) {
            super(context, resource, objects);
        }

        /**
         * Called when picking is cancelled; it shows an error alert and pushes no screen.
         */
        @Override
        public void onCancelled() {
            AlertDialogFragment.AlertDialogBuilder builder = null;
            try {
                builder = new AlertDialogFragment.AlertDialogBuilder(getContext());
            } catch (AlertDialogFragment.AlertHostException ex) {
                ex.printStackTrace();
            }
            builder.setTitle(Localization.translate("txt_104"))
                    .setDescription(Localization.translate("txt_111"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
        }

        @Override
        public void onBitmapPicked(Bitmap bitmap) {
            LoyaltyBillScreen billScreen = new LoyaltyBillScreen();
            billScreen.setBillImage(bitmap);
            getNavigationController().pushFragmentIfIdle(billScreen);
        }

        /**
         * Writes the same text to the row and the navigation bar's points view; it does nothing
         * for a null row.
         */
        void updateBalance(LoyaltyListBalanceItemLayout balanceItemLayout, int points) {
            if (balanceItemLayout == null)
                return;
            final String pointsStr = "" + points;
            balanceItemLayout.getBalanceTextView().setText(pointsStr);
            getNavigationController().getNavigationBarController().getPointsTextView().setText(pointsStr);
        }

        @Override
        public void onTakePhoto(LoyaltyPointsListMainItemLayout layout) {
            // Asks for one camera image; the result arrives in onBitmapPicked or onCancelled.
            getNavigationController().pickImage(NavigationController.ImageSource.Camera, this);
        }

        @Override
        public void onImagesPicked(List<Bitmap> images) {
            LoyaltyBillScreen billScreen = new LoyaltyBillScreen();
            int count = images.size();
            if (count > 0) {
                billScreen.setBillImage(images.get(0));
                if (count > 1)
                    billScreen.setPages(images);
            }
            getNavigationController().pushFragmentIfIdle(billScreen);
        }

        @Override
        public void onSelectPhoto(LoyaltyPointsListMainItemLayout layout) {
            // Asks for several gallery images; the result arrives in onImagesPicked.
            getNavigationController().pickMultipleImages(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LoyaltyPointsScreen.PointsItemType type = getItem(position);
            final NavigationController controller = getNavigationController();
            switch (type) {
                case Balance:
                    final LoyaltyListBalanceItemLayout balanceItemLayout;
                        if (convertView != null
                                && convertView instanceof LoyaltyListBalanceItemLayout)
                            balanceItemLayout = (LoyaltyListBalanceItemLayout) convertView;
                        else
                            balanceItemLayout = (LoyaltyListBalanceItemLayout) controller.
                                    getLayoutInflater().inflate(R.layout.loyalty_list_balance_item, null);
                    // The row is updated twice: first with the value loadFidelityPoints returns,
                    // then again when the callback reports the loaded points.
                    updateBalance(balanceItemLayout, AccountManager.getInstance().loadFidelityPoints(new AccountManager.PointsCallback() {
                            @Override
                            public void onPointsLoaded(int points) {
                                updateBalance(balanceItemLayout, points);
                            }
                        }));
                    return balanceItemLayout;
                case HowTo:
                    if (convertView != null
                            && convertView instanceof LoyaltyListCompactHowToItemLayout)
                        return convertView;
                    return controller.getLayoutInflater().inflate(R.layout.loyalty_points_list_how_to_item, null);
                case Main:
                    if (convertView != null
                            && convertView instanceof LoyaltyListMainItemLayout)
                        return convertView;
                    // Both photo actions of this row report back to this adapter.
                    LoyaltyPointsListMainItemLayout itemLayout = (LoyaltyPointsListMainItemLayout) controller.
                            getLayoutInflater().inflate(R.layout.loyalty_points_list_main_item, null);
                    itemLayout.setListener(this);
                    return itemLayout;
            }
            return null;
        }
    }
}
