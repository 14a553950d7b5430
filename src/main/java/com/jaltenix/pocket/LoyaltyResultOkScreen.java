/*
 * Shows a confirmation list for one loyalty product record with three rows: the points balance, a
 * row with the product's point cost and the points left afterwards, and a row with confirm and
 * cancel actions. setLoyaltyResult must be called before the cost is needed, since the price
 * string is parsed into an integer cost on re-creation, when the cost row is bound and on confirm.
 * A parse failure leaves the cost at 0. Confirming adds the selection to the shared Basket
 * singleton, refreshes the navigation bar points, and opens a dialog that either returns to the
 * nearest HomeScreen on the stack or pushes the basket screen. When the view is created again on
 * the same instance, the selection is re-validated first.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.Basket;

import java.util.ListIterator;
import java.util.Stack;

public class LoyaltyResultOkScreen extends BaseFragment {
    /**
     * Row kinds for the adapter; the order of the array passed in onCreateView sets the row order
     * on screen.
     */
    enum LoyaltyResultOkItem { Balance, HowTo, Main }
    /**
     * Set only after a successful first build of the list, so later onCreateView calls on the same
     * instance take the validation path.
     */
    boolean loaded;
    /**
     * Holds the how-to description text as first inflated, with its "${POINTS}" placeholder. It is
     * cached because setText overwrites the placeholder, and a recycled row would otherwise have
     * nothing left to replace.
     */
    String descriptionTemplate;
    /**
     * Same caching as descriptionTemplate, for the how-to title, which receives the product cost.
     */
    String titleTemplate;

    ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    ProductLoader.ProductRecord loyaltyResult;

    public void setLoyaltyResult(ProductLoader.ProductRecord loyaltyResult) {
        this.loyaltyResult = loyaltyResult;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_result_ok_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fid\u00e9lit\u00e9 : Demander un \u00e9chantillon");
        // Stays true unless validation fails; it decides whether the list adapter is attached.
        boolean ok = true;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the screen is shown again, the selection is validated anew; on failure the screen closes
        if (loaded) {
            int quantity = 0;
            try {
                // The cost comes from the price string, truncated to int: "250.0" gives 250,
                // "99.9" gives 99. A null or non-numeric price throws, the empty catch swallows
                // it, and quantity stays 0.
                quantity = (int)Double.parseDouble(loyaltyResult.getPrice());
            } catch (Exception e) {}
            // Any result other than OK closes the screen below.
            Basket.AddResult result = Basket.getInstance().validateSelection(loyaltyResult.getId(), quantity);
            switch (result) {
                case OK:
                    break;
                default:
                    ok = false;
                    // The pop is posted to the view, so it runs after onCreateView has returned
                    // rather than during view creation.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getNavigationController().popCurrentFragment();
                        }
                    }, 500);
                    break;
            }
        }
        // After a failed validation no adapter is set and loaded keeps its value, so the returned
        // view shows no rows until it is popped.
        if (ok) {
            setListView((ListView)view.findViewById(R.id.listView));
            // The navigation controller serves as the adapter context; rows are always Balance,
            // HowTo, Main in that order.
            listView.setAdapter(new LoyaltyResultOkAdapter(getNavigationController(), 0, new LoyaltyResultOkItem[] { LoyaltyResultOkItem.Balance, LoyaltyResultOkItem.HowTo, LoyaltyResultOkItem.Main }));
            loaded = true;
        }
        return view;
    }

    class LoyaltyResultOkAdapter extends BaseListAdapter<LoyaltyResultOkItem> implements LoyaltyResultOKListMainItemLayout.LoyaltyItemListener {

        public LoyaltyResultOkAdapter(Context context, int resource, LoyaltyResultOkItem[] values) {
            super(context, resource, values);
        }

        /**
         * A null layout is ignored. Otherwise the same number is written to the row and to the
         * navigation bar, so both stay in step.
         */
        void bindBalance(LoyaltyListBalanceItemLayout layout, int balance) {
            if (layout == null)
                return;
            String balanceString = balance + "";
            layout.getBalanceTextView().setText(balanceString);
            getNavigationController().getNavigationBarController().getPointsTextView().setText(balanceString);
        }

        /**
         * Fills the description with the points left after the purchase. This can be negative: 300
         * available and a cost of 450 gives -150.
         */
        void bindHowTo(LoyaltyResultOKListHowToItemLayout layout, int remaining) {
            TextView desc = layout.getDescriptionTextView();
            if (descriptionTemplate == null)
                descriptionTemplate = desc.getText().toString();
            desc.setText(descriptionTemplate.replace("${POINTS}", remaining + ""));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LoyaltyResultOkItem item = getItem(position);
            NavigationController controller = getNavigationController();
            switch (item) {
                case Balance: {
                    LoyaltyListBalanceItemLayout layout = null;
                    // ListView may hand back a view recycled from another row kind; it is reused
                    // only when its class matches this kind, otherwise a new row is inflated.
                    if (convertView != null && convertView instanceof LoyaltyListBalanceItemLayout)
                        layout = (LoyaltyListBalanceItemLayout) convertView;
                    else
                        layout = (LoyaltyListBalanceItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_list_balance_item, null);
                    // The balance here is the locally available points value; nothing is fetched.
                    bindBalance(layout, AccountManager.getInstance().getAvailablePoints());
                    return layout;
                }
                case HowTo: {
                    LoyaltyResultOKListHowToItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyResultOKListHowToItemLayout)
                        layout = (LoyaltyResultOKListHowToItemLayout)convertView;
                    else
                        layout = (LoyaltyResultOKListHowToItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_result_ok_list_how_to_item, null);
                    // Same price parsing as in onCreateView, with 0 on any failure.
                    int quantity = 0;
                    try {
                        quantity = (int)Double.parseDouble(loyaltyResult.getPrice());
                    } catch (Exception e) {}
                    TextView title = layout.getTitleTextView();
                    if (titleTemplate == null)
                        titleTemplate = title.getText().toString();
                    title.setText(titleTemplate.replace("${POINTS}", quantity + ""));
                    // Remaining points are available minus cost, for example 1200 − 250 = 950.
                    bindHowTo(layout, AccountManager.getInstance().getAvailablePoints() - quantity);
                    return layout;
                }
                case Main: {
                    LoyaltyResultOKListMainItemLayout layout = null;
                    if (convertView != null && convertView instanceof LoyaltyResultOKListMainItemLayout)
                        layout = (LoyaltyResultOKListMainItemLayout) convertView;
                    else {
                        layout = (LoyaltyResultOKListMainItemLayout)controller.getLayoutInflater().inflate(R.layout.loyalty_result_ok_list_main_item, null);
                        // The listener is attached only when a row is inflated; a recycled main
                        // row keeps the listener it got then.
                        layout.setListener(this);
                    }
                    return layout;
                }
                default:
                    // Unreachable for the three enum values above, which each return a row.
                    return null;
            }
        }

        @Override
        public void onOkClicked(LoyaltyResultOKListMainItemLayout layout) {
            final NavigationController controller = getNavigationController();
            int quantity = 0;
            try {
                quantity = (int)Double.parseDouble(loyaltyResult.getPrice());
            } catch (Exception e) {}
            Basket.getInstance().addSelection(loyaltyResult.getId(), quantity);
            controller.getNavigationBarController().getPointsTextView().setText(AccountManager.getInstance().getAvailablePoints() + "");
            AlertDialogFragment.AlertDialogBuilder builder;
            try {
                builder = new AlertDialogFragment.AlertDialogBuilder(getContext());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                builder = null;
            }
            // The OK button returns to the nearest home screen; the cancel button opens the basket
            // screen.
            builder.setTitle(Localization.translate("txt_096")).setDescription(Localization.translate("txt_131")).
                    setOkButton(Localization.translate("txt_150"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Go back to the nearest home screen on the stack
                            Stack<BaseFragment> list = getNavigationController().getFragmentStack();
                            // The iterator starts past the last element, so previous() walks from
                            // the top of the stack downward and stops at the first HomeScreen. If
                            // none is found, homeScreen stays null and that null is passed to
                            // popFragment.
                            ListIterator<BaseFragment> iterator = list.listIterator(list.size());
                            BaseFragment homeScreen = null;

                            while (iterator.hasPrevious()) {
                                BaseFragment element = iterator.previous();
                                if (element instanceof HomeScreen) {
                                    homeScreen = element;
                                    break;
                                }
                            }
                            getNavigationController().popFragment(homeScreen);
                        }
                    }).setCancelButton(Localization.translate("txt_147"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the controller captured when the dialog was built.
                    controller.pushFragmentIfIdle(new LoyaltyBasketScreen());
                }
            }).show();
        }

        @Override
        public void onCancelClicked(LoyaltyResultOKListMainItemLayout layout) {
            // Cancelling only pops this screen; the basket is not touched.
            getNavigationController().popCurrentFragment();
        }
    }
}
