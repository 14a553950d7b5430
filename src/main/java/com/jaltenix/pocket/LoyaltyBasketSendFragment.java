/*
 * Delivery-address step of the loyalty basket: a three-row list offers either the account's stored
 * address or one typed by hand, and the chosen address is written to the Basket before the
 * workplace step is pushed. The fragment holds the shared state, which is the current selection
 * and the typed address, zip code and city. Its inner adapter draws the rows from that state and
 * also receives the main row's edit and OK callbacks. Row taps and field edits change the
 * selection. The radio images are then refreshed, either by redrawing the list or, while the user
 * types, by updating the visible views directly.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.Basket;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.util.ListIterator;
import java.util.Stack;

public class LoyaltyBasketSendFragment extends BaseFragment {
    /**
     * Row kinds in list order; onCreateView builds the adapter from exactly Title, Item and Main,
     * so they sit at positions 0, 1 and 2.
     */
    enum SendRowType {
        Title,
        Item,
        Main
    }

    /**
     * The chosen delivery option, which onOkClicked reads to pick the address source; it stays
     * None until a row is tapped or a main-row field is edited.
     */
    enum SendSelection {
        None,
        Item,
        Main
    }

    ListView listView;

    SendSelection selection = SendSelection.None;
    /**
     * Values typed in the main row are kept here rather than only in its views, so getView can
     * refill the fields when the row is rebuilt; each stays null until its first edit.
     */
    String address;
    String zipCode;
    String city;

    /**
     * Guard read by redirectIfBasketEmpty, which returns at once while this is false.
     */
    boolean viewReady = false;

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_basket_send_screen;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fidélité : Adresse de Livraison");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        redirectIfBasketEmpty(view);
        viewReady = true;

        setListView((ListView)view.findViewById(R.id.listView));

        // The navigation controller serves as the adapter's Context, and resource 0 is passed
        // because getView inflates each row type itself.
        listView.setAdapter(new LoyaltyBasketSendAdapter(getNavigationController(), 0, new SendRowType[] { SendRowType.Title, SendRowType.Item, SendRowType.Main }));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
                // Position 0 is the title, so a tap there returns without a redraw. Position 1 is
                // the account-address row, and any later position (only 2 here) is the
                // typed-address row. notifyDataSetChanged then has getView redraw both radio
                // images from the new selection.
                switch (row) {
                    case 0:
                        return;
                    case 1:
                        selection = SendSelection.Item;
                        break;
                    default:
                        selection = SendSelection.Main;
                        break;
                }
                ((LoyaltyBasketSendAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * If the basket has no selections, this waits 500 ms and then pops to the newest stacked
     * fragment that is neither a basket screen nor this send step. The iterator starts at
     * stack.size() and walks backward, so the top of the stack is checked first. If every entry is
     * a basket step, target stays null and popFragment receives null.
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
                        if (!(fragment instanceof LoyaltyBasketScreen) && !(fragment instanceof LoyaltyBasketSendFragment)) {
                            target = fragment;
                            break;
                        }
                    }

                    getNavigationController().popFragment(target);
                }
            }, 500);
        }
    }


    class LoyaltyBasketSendAdapter extends BaseListAdapter<SendRowType> implements LoyaltyBasketSendListMainItemLayout.ActionListener {
        public LoyaltyBasketSendAdapter(Context context, int resource, SendRowType[] rows) {
            super(context, resource, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SendRowType rowType = getItem(position);

            NavigationController navigationController = getNavigationController();

            switch (rowType) {
                // The title row has no data to bind, so a recycled view of the checked type is
                // handed back as is.
                case Title: if ((convertView != null) && (convertView instanceof BlankLayout)) return convertView; return navigationController.getLayoutInflater().inflate(R.layout.loyalty_basket_send_list_title_item, null);
                case Item:
                {
                    final LoyaltyBasketSendListItemLayout layout = (convertView != null) && (convertView instanceof LoyaltyBasketSendListItemLayout)? (LoyaltyBasketSendListItemLayout)convertView : (LoyaltyBasketSendListItemLayout)navigationController.getLayoutInflater().inflate(R.layout.loyalty_basket_send_list_item, null);

                    // Only the first occurrence of each placeholder is replaced in the builder.
                    // plainAddress is refreshed after each replacement so the next indexOf matches
                    // the builder's shifted offsets. For example, swapping the 10-character
                    // ${ADDRESS} for a 20-character street moves every later index forward by 10.
                    // A recycled view already holds substituted text, so no placeholder is found
                    // and its text is set back unchanged.
                    SpannableStringBuilder addressText = new SpannableStringBuilder(layout.getAddressTextView().getText());
                    String plainAddress = addressText.toString();

                    // Address
                    int index = plainAddress.indexOf("${ADDRESS}");
                    if (index > -1)  {
                        addressText = addressText.replace(index, index + "${ADDRESS}".length(), AccountManager.getInstance().getAddress());
                        plainAddress = addressText.toString();
                    }


                    // Zip Code
                    index = plainAddress.indexOf("${ZIP_CODE}");
                    if (index > -1)  {
                        addressText = addressText.replace(index, index + "${ZIP_CODE}".length(), AccountManager.getInstance().getPostalCode());
                        plainAddress = addressText.toString();
                    }

                    // City
                    index = plainAddress.indexOf("${CITY}");
                    if (index > -1)  {
                        addressText = addressText.replace(index, index + "${CITY}".length(), AccountManager.getInstance().getCity());
                    }

                    layout.getAddressTextView().setText(addressText);

                    // The radio image is taken from the current selection on every redraw, so
                    // notifyDataSetChanged is enough to move it.
                    layout.getSelectedImageView().setImageDrawable((selection == SendSelection.Item)? WorkplacesScreenFragment.getSelectedDrawable(getActivity()) : WorkplacesScreenFragment.getUnselectedDrawable(getActivity()));

                    return layout;
                }
                case Main:
                    final LoyaltyBasketSendListMainItemLayout layout = (convertView != null) && (convertView instanceof LoyaltyBasketSendListMainItemLayout)? (LoyaltyBasketSendListMainItemLayout)convertView : (LoyaltyBasketSendListMainItemLayout)navigationController.getLayoutInflater().inflate(R.layout.loyalty_basket_send_list_main_item, null);

                    // The adapter registers itself as the row's listener, so edits and OK come
                    // back to the callbacks below.
                    layout.setListener(this);

                    // Only non-null values are restored, so a fresh row keeps its layout's default
                    // text until the user has typed in that field.
                    if (address != null) layout.getAddressText().setText(address);
                    if (zipCode != null) layout.getZipCodeText().setText(zipCode);
                    if (city != null) layout.getCityText().setText(city);

                    layout.getSelectedImageView().setImageDrawable((selection == SendSelection.Main)? WorkplacesScreenFragment.getSelectedDrawable(getActivity()) : WorkplacesScreenFragment.getUnselectedDrawable(getActivity()));

                    return layout;
                default:
                    return null;
            }


        }

        /**
         * Any edit in the main row both stores the value in the fragment and selects that row.
         */
        @Override
        public void onAddressChanged(LoyaltyBasketSendListMainItemLayout layout, String address) {
            selection = SendSelection.Main;
            LoyaltyBasketSendFragment.this.address = address;

            selectMainItem(layout);

        }

        @Override
        public void onOkClicked(LoyaltyBasketSendListMainItemLayout layout) {
            String address = null;
            String zipCode = null;
            String city = null;

            // The address source follows the selection: the account's stored address for Item, the
            // typed fields for Main, and nothing for None.
            switch (selection) {
                case None:
                    break;
                case Item:
                    address = AccountManager.getInstance().getAddress();
                    zipCode = AccountManager.getInstance().getPostalCode();
                    city = AccountManager.getInstance().getCity();
                    break;
                case Main:
                    address = LoyaltyBasketSendFragment.this.address;
                    zipCode = LoyaltyBasketSendFragment.this.zipCode;
                    city = LoyaltyBasketSendFragment.this.city;
                    break;
            }

            // One non-blank field is enough to continue. For example, Main with only a city typed
            // passes and stores a null address and zip code, while None leaves all three null and
            // shows the missing-fields dialog. Whitespace-only values count as blank because of
            // trim.
            if (((address != null) && !address.trim().equals("")) ||
                ((zipCode != null) && !zipCode.trim().equals("")) ||
                ((city != null) && !city.trim().equals(""))) {
                Basket.getInstance().setDeliveryAddress(address);
                Basket.getInstance().setDeliveryPostalCode(zipCode);
                Basket.getInstance().setDeliveryCity(city);

                // The workplace step is pushed only after the three delivery values have been
                // stored in the Basket.
                getNavigationController().pushFragmentIfIdle(new LoyaltyBasketWorkplaceFragment());
            } else {
                showMissingFieldsDialog();
            }
        }

        /**
         * Shows a single-button alert whose title, text and button label all come from
         * Localization.
         */
        void showMissingFieldsDialog() {
            AlertDialogBuilder builder = null;

            try {
                builder = new AlertDialogBuilder(getContext());
            } catch (AlertHostException e) {
                e.printStackTrace();
            }

            builder.setTitle(Localization.translate("txt_086"))
                   .setDescription(Localization.translate("txt_109"))
                   .setCancelButton(Localization.translate("txt_143"), null)
                    .show();

        }

        @Override
        public void onZipCodeChanged(LoyaltyBasketSendListMainItemLayout layout, String zipCode) {
            selection = SendSelection.Main;
            LoyaltyBasketSendFragment.this.zipCode = zipCode;

            selectMainItem(layout);
        }

        @Override
        public void onCityChanged(LoyaltyBasketSendListMainItemLayout layout, String city) {
            selection = SendSelection.Main;

            LoyaltyBasketSendFragment.this.city = city;

            selectMainItem(layout);
        }

        /**
         * Updates the two radio images in place rather than redrawing the list from the adapter.
         * The Item row is adapter position 1, but getChildAt takes an index among the visible
         * children, so the index is 1 minus the first visible position. That gives child 1 when
         * the list starts at 0 and child 0 when it starts at 1. The range check skips the update
         * when position 1 is scrolled out of view.
         */
        void selectMainItem(LoyaltyBasketSendListMainItemLayout layout) {
            layout.getSelectedImageView().setImageDrawable(WorkplacesScreenFragment.getSelectedDrawable(getActivity()));

            int start = listView.getFirstVisiblePosition();
            int end = listView.getLastVisiblePosition();

            if ((start <= 1) && (end >= 1)) {
                ((LoyaltyBasketSendListItemLayout)listView.getChildAt(1 - start)).getSelectedImageView().setImageDrawable(WorkplacesScreenFragment.getUnselectedDrawable(getActivity()));
            }
        }
    }
}
