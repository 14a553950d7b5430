/*
 * Lists retailers from a previously set RetailerResult under a title row and dials the tapped
 * retailer's phone number. The adapter's rows are only markers: one Title followed by one Retailer
 * per retailer, so list position p maps to retailer p − 1 both in getView and in the click
 * handler. Each retailer row starts blank and is filled when its asynchronous load finishes. The
 * row view's id guards that load, so a recycled view is not overwritten with stale data.
 * retailerList must be set before onCreateView, which iterates it.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class DocumentListScreen extends BaseFragment {

    enum RowType {
        Title,
        Retailer,
    }

    ListView listView;
    public void setListView(ListView value) {
        listView = value;
    }

    /**
     * Must be set before the view is created; the order of its retailers decides the order of the
     * rows.
     */
    RetailerListFragment.RetailerResult retailerList;
    public void setRetailerList(RetailerListFragment.RetailerResult value) {
        retailerList = value;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.call_retailer_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager.getInstance().sendScreen("Appeler mon distributeur");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setListView((ListView)view.findViewById(R.id.listView));
        // Example: three retailers give rows [Title, Retailer, Retailer, Retailer], which is four
        // list positions.
        List<RowType> rows = new ArrayList<RowType>();
        rows.add(RowType.Title);
        for (RetailerListFragment.Retailer retailer : retailerList.getRetailers()) {
            rows.add(RowType.Retailer);
        }
        listView.setAdapter(new RetailerAdapter(getActivity(), 0, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the first row is the title
                position = position - 1;
                if (position >= 0 && position < retailerList.getRetailers().size()) {
                    RetailerListFragment.Retailer retailer = retailerList.getRetailers().get(position);
                    String phone = retailer.getPhone();
                    // A missing or blank phone number makes the tap do nothing and leaves the
                    // screen open.
                    if (phone != null && !phone.trim().equals("")) {
                        // Spaces are removed, then the first "0" becomes "+33": "01 23 45 67 89"
                        // becomes "0123456789" and then "+33123456789".
                        phone = phone.replace(" ", "").replaceFirst("0", "+33");
                        getNavigationController().callPhone(phone);
                        // The screen is left right after the call is started.
                        getNavigationController().popCurrentFragment();
                    }
                }
            }
        });

        return view;
    }

    class RetailerAdapter extends BaseListAdapter<RowType> {

        public RetailerAdapter(Context context, int resource, List<RowType> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowType row = getItem(position);

            switch (row) {
                case Title: {
                    View result = null;
                    // A recycled view is reused for the title only if its id shows it is the title
                    // layout itself.
                    if (convertView != null && convertView.getId() == R.id.sendWorkplaceListTitleItemLayout) {
                        result = convertView;
                    }
                    if (result == null) {
                        result = getActivity().getLayoutInflater().inflate(R.layout.send_workplace_list_title_item, null);
                    }
                    return result;
                }
                case Retailer: {
                    // Position 1 is the first retailer, because position 0 is the title.
                    final RetailerListFragment.Retailer retailer = retailerList.getRetailers().get(position - 1);
                    CallRetailerListItemLayout itemLayout = (convertView instanceof CallRetailerListItemLayout) ? (CallRetailerListItemLayout)convertView : null;
                    if (itemLayout == null) {
                        itemLayout = (CallRetailerListItemLayout)getActivity().getLayoutInflater().inflate(R.layout.call_retailer_list_item, null);
                    }
                    // the id tells whether the view was recycled before the retailer finished loading
                    itemLayout.setId(position);
                    final CallRetailerListItemLayout finalItemLayout = itemLayout;
                    // Cleared first so a recycled row never shows the previous retailer while this
                    // one loads.
                    itemLayout.getNameView().setText(null);
                    itemLayout.getAddressView().setText(null);
                    final int id = position;
                    retailer.load(new Runnable() {
                        @Override
                        public void run() {
                            // If the view has since been given to another position, this late
                            // result is dropped.
                            if (finalItemLayout.getId() != id) {
                                return;
                            }
                            finalItemLayout.getNameView().setText(retailer.getName());
                            finalItemLayout.getAddressView().setText(retailer.getAddress());
                        }
                    });
                    return itemLayout;
                }
            }

            return null;
        }
    }

}
