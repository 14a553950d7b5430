/*
 * Loyalty screen that shows the point balance and offers two actions: opening the loyalty info
 * screen, or going on to the trip form. The trip form is gated on the balance; below the threshold
 * an alert is shown instead of pushing the form.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

public class LoyaltyTripScreen extends BaseFragment {

    TextView balanceTextView;
    SLVButton infoButton;
    SLVButton tripButton;

    public void setBalanceTextView(TextView balanceTextView) {
        this.balanceTextView = balanceTextView;
    }

    public void setInfoButton(SLVButton infoButton) {
        this.infoButton = infoButton;
    }

    void openTripInfo() {
        getNavigationController().pushFragmentIfIdle(new LoyaltyInfoScreen());
    }

    public void setTripButton(SLVButton tripButton) {
        this.tripButton = tripButton;
    }

    void onTripButtonClicked() {
        // Strict comparison: 999 points shows the alert, while exactly 1000 points or more pushes
        // LoyaltyTripFormScreen.
        if(AccountManager.getInstance().getFidelityPoints() < 1000) {
            AlertDialogFragment.AlertDialogBuilder builder;
            try {
                // The alert is hosted through the navigationController field; if hosting fails,
                // the exception is printed and no alert or form is shown.
                builder = new AlertDialogFragment.AlertDialogBuilder(navigationController);
            } catch(AlertDialogFragment.AlertHostException ex) {
                ex.printStackTrace();
                return;
            }
            builder.setTitle(Localization.translate("txt_088"))
                    .setDescription(Localization.translate("txt_130"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
        } else {
            getNavigationController().pushFragmentIfIdle(new LoyaltyTripFormScreen());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_trip_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setBalanceTextView((TextView)view.findViewById(R.id.balanceTextView));
        setInfoButton((SLVButton)view.findViewById(R.id.infoButton));
        setTripButton((SLVButton)view.findViewById(R.id.tripButton));
        // The balance text is set once here and is not refreshed if the points change while this
        // screen stays visible.
        balanceTextView.setText("" + AccountManager.getInstance().getFidelityPoints());
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTripInfo();
            }
        });
        tripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTripButtonClicked();
            }
        });
        return view;
    }
}
