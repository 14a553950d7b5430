/*
 * Displays the user's current loyalty point balance in a single text view, filled once when the
 * view is created.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

public class LoyaltyInfoScreen extends BaseFragment {

    TextView balanceTextView;

    public void setBalanceTextView(TextView balanceTextView) {
        this.balanceTextView = balanceTextView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_trip_info_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setBalanceTextView((TextView)view.findViewById(R.id.balanceTextView));
        // The balance is read from the account manager only at view creation and is not refreshed
        // later. Concatenating with the empty string turns the int into its decimal text.
        balanceTextView.setText("" + AccountManager.getInstance().getFidelityPoints());
        return view;
    }
}
