/*
 * Workplace step of the loyalty basket: one form row collects a site type, name, city and total,
 * and submitting it stores them in the Basket and sends the order. The fragment's fields hold the
 * typed values, so the adapter can refill the row when it is redrawn. The adapter also receives
 * the row's change and submit callbacks. onSubmit either marks the missing fields in red and shows
 * an alert, or shows a wait overlay while Basket.submitOrder runs and then hides it to show an
 * error or a confirmation. Confirming returns to the newest HomeScreen on the fragment stack.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.Basket;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.util.ListIterator;
import java.util.Stack;

public class LoyaltyBasketWorkplaceFragment extends BaseFragment {
    /**
     * Row kinds in list order; the adapter is built with Title then Main, so they sit at positions
     * 0 and 1.
     */
    enum WorkplaceRowType {
        Title,
        Main
    }

    /**
     * Values typed in the main row, each null until its change callback fires; onSubmit treats
     * null the same as empty.
     */
    String type;
    String name;
    String city;
    String total;

    ListView listView;

    /**
     * Guard read by redirectIfBasketEmpty, which returns at once while this is false.
     */
    boolean viewReady = false;

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_basket_workplace_screen;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fidélité : Chantier");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        redirectIfBasketEmpty(view);

        viewReady = true;

        setListView((ListView)view.findViewById(R.id.listView));

        // The navigation controller is the adapter's Context, and resource 0 is passed because
        // getView inflates both row kinds itself.
        listView.setAdapter(new LoyaltyBasketWorkplaceAdapter(getNavigationController(), 0, new WorkplaceRowType[] { WorkplaceRowType.Title, WorkplaceRowType.Main }));

        return view;
    }

    /**
     * Works like the send step's redirect, but this fragment is skipped too, so the pop lands
     * below all three basket steps. If the stack holds nothing else, target stays null and
     * popFragment receives null.
     */
    void redirectIfBasketEmpty(View view) {
        if (!viewReady) return;

        if (Basket.getInstance().getSelections().size() == 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If our basket is empty, we don't stay here
                    Stack<BaseFragment> stack = getNavigationController().getFragmentStack();
                    ListIterator<BaseFragment> it = stack.listIterator(stack.size());
                    BaseFragment target = null;

                    while (it.hasPrevious()) {
                        BaseFragment fragment = it.previous();
                        if (!(fragment instanceof LoyaltyBasketScreen) &&
                            !(fragment instanceof LoyaltyBasketSendFragment) &&
                            !(fragment instanceof LoyaltyBasketWorkplaceFragment)) {
                            target = fragment;
                            break;
                        }
                    }

                    getNavigationController().popFragment(target);
                }
            }, 500);
        }
    }

    class LoyaltyBasketWorkplaceAdapter extends BaseListAdapter<WorkplaceRowType> implements LoyaltyBasketWorkplaceListMainItemLayout.Listener {
        public LoyaltyBasketWorkplaceAdapter(Context context, int resource, WorkplaceRowType[] rows) {
            super(context, resource, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkplaceRowType rowType = getItem(position);

            NavigationController navigationController = getNavigationController();

            switch (rowType) {
                // The title row binds no data, so a recycled view of the checked type is returned
                // unchanged.
                case Title: if ((convertView != null) && (convertView instanceof LoyaltyBasketTitleItemLayout)) return convertView; return navigationController.getLayoutInflater().inflate(R.layout.loyalty_basket_workplace_list_title_item, null);
                case Main:
                    final LoyaltyBasketWorkplaceListMainItemLayout layout = (convertView != null) && (convertView instanceof LoyaltyBasketWorkplaceListMainItemLayout)? (LoyaltyBasketWorkplaceListMainItemLayout)convertView : (LoyaltyBasketWorkplaceListMainItemLayout)navigationController.getLayoutInflater().inflate(R.layout.loyalty_basket_workplace_list_main_item, null);

                    // The adapter registers itself as listener, so every field edit and the submit
                    // action come back to the callbacks below.
                    layout.setListener(this);

                    // Type, name and total are restored only when set, and the type text lives in
                    // a TextView inside the type button.
                    if (type != null) ((TextView)layout.getTypeButton().findViewById(R.id.typeText)).setText(type);
                    if (name != null) layout.getNameText().setText(name);
                    layout.getCityText().setText(city);
                    if (total != null) layout.getTotalText().setText(total);

                    return layout;
                default:
                    return null;
            }
        }

        /**
         * Each change callback stores the value and sets that field's background back to white,
         * clearing the red marking onSubmit puts on missing fields.
         */
        @Override
        public void onTypeChanged(LoyaltyBasketWorkplaceListMainItemLayout layout, String type) {
            LoyaltyBasketWorkplaceFragment.this.type = type;
            layout.getTypeButton().setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onNameChanged(LoyaltyBasketWorkplaceListMainItemLayout layout, String name) {
            LoyaltyBasketWorkplaceFragment.this.name = name;
            layout.getNameText().setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onCityChanged(LoyaltyBasketWorkplaceListMainItemLayout layout, String city) {
            LoyaltyBasketWorkplaceFragment.this.city = city;
            layout.getCityText().setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onTotalChanged(LoyaltyBasketWorkplaceListMainItemLayout layout, String total) {
            LoyaltyBasketWorkplaceFragment.this.total = total;
            layout.getTotalText().setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onSubmit(LoyaltyBasketWorkplaceListMainItemLayout layout) {
            // Null fields become empty strings, so one equals check covers both the unset and the
            // empty case. Nothing is trimmed here, so unlike the send step a single space counts
            // as filled.
            String typeAux = (type != null)? type : "";
            String nameAux = (name != null)? name : "";
            String cityAux = (city != null)? city : "";
            String totalAux = (total != null)? total : "";

            if (!typeAux.equals("") &&
                !nameAux.equals("") &&
                !cityAux.equals("") &&
                !totalAux.equals("")) {

                Basket.getInstance().setSiteType(typeAux);
                Basket.getInstance().setSiteName(nameAux);
                Basket.getInstance().setSiteCity(cityAux);

                // A total that does not parse as an int is sent as 0. For example, "150" gives
                // 150, while "150 €" or "1.5" gives 0. This local shadows the total field from
                // here on.
                int total = 0;

                try { total = Integer.parseInt(totalAux); } catch (Exception e) {  }
                Basket.getInstance().setSiteAmount(total);

                final NavigationController navigationController = getNavigationController();
                // The count is captured here, before the order request starts, so the result
                // callback can pick the message wording from it.
                final int count = Basket.getInstance().getSelections().size();

                // The order request starts inside the overlay's runnable, and each result goes
                // through hideWaitOverlay before any dialog is built.
                navigationController.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        Basket.getInstance().submitOrder(new StatusCallback() {
                            @Override
                            public void onResultDetailed(boolean success, boolean skipped) {

                            }

                            @Override
                            public void onResult(final boolean hasError) {
                                navigationController.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogBuilder builder = null;

                                        // If no alert host is available, the builder cannot be
                                        // created, and the return leaves the result without any
                                        // dialog.
                                        if (hasError) {
                                            try {
                                                builder = new AlertDialogBuilder(getContext());
                                            } catch (AlertHostException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            builder.setTitle(Localization.translate("txt_086"))
                                                   .setDescription(Localization.translate("txt_111"))
                                                   .setCancelButton(Localization.translate("txt_142"), null);
                                        } else {
                                            // The default wording is singular. It switches to
                                            // plural when more than one sample was ordered.
                                            String message = "Votre demande a bien été prise en compte.\nVous recevrez rapidement un e-mail vous indiquant les modalités de livraison de votre échantillon.\n\nBonne journée à vous.";

                                            if (count > 1) {
                                                message = "Votre demande a bien été prise en compte.\nVous recevrez rapidement un e-mail vous indiquant les modalités de livraison de vos échantillons.\n\nBonne journée à vous.";
                                            }

                                            try {
                                                builder = new AlertDialogBuilder(getContext());
                                            } catch (AlertHostException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            builder.setTitle(Localization.translate("txt_333"))
                                                   .setDescription(message)
                                                   .setCancelButton(Localization.translate("txt_143"), new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           // Walks the stack from the top down to the newest
                                                           // HomeScreen and pops to it; if none is found,
                                                           // target stays null.
                                                           Stack<BaseFragment> stack = getNavigationController().getFragmentStack();
                                                           ListIterator<BaseFragment> it = stack.listIterator(stack.size());
                                                           BaseFragment target = null;

                                                           while (it.hasPrevious()) {
                                                               BaseFragment fragment = it.previous();

                                                               if (fragment instanceof HomeScreen) {
                                                                   target = fragment;
                                                                   break;
                                                               }
                                                           }

                                                           getNavigationController().popFragment(target);
                                                       }
                                                   });
                                        }

                                        // Shows whichever alert the branch above configured.
                                        builder.show();
                                    }
                                });

                            }
                        });
                    }
                });
            } else {
                // Each empty field gets a red background, which the change callbacks reset to
                // white once the user edits it. The type button uses the unpadded red drawable and
                // the text fields use the padded one.
                if (typeAux.equals("")) layout.getTypeButton().setBackground(ContextCompat.getDrawable(getNavigationController(), R.drawable.straight_red));
                if (nameAux.equals("")) layout.getNameText().setBackground(ContextCompat.getDrawable(getNavigationController(), R.drawable.straight_red_padded));
                if (cityAux.equals("")) layout.getCityText().setBackground(ContextCompat.getDrawable(getNavigationController(), R.drawable.straight_red_padded));
                if (totalAux.equals("")) layout.getTotalText().setBackground(ContextCompat.getDrawable(getNavigationController(), R.drawable.straight_red_padded));

                AlertDialogBuilder builder = null;

                try {
                    builder = new AlertDialogBuilder(getContext());
                } catch (AlertHostException e) {
                    e.printStackTrace();
                    return;
                }

                // After marking the fields, a single-button alert explains what is missing; there
                // is no navigation or submission on this path.
                builder.setTitle(Localization.translate("txt_086"))
                       .setDescription(Localization.translate("txt_113"))
                       .setCancelButton(Localization.translate("txt_142"), null)
                       .show();

            }
        }
    }
}
