/*
 * Shows a contact screen with two buttons, each dialing its own fixed phone number through the
 * navigation controller when tapped. The screen visit is reported to AccountManager before the
 * view is built. The inflated layout must contain both button ids, because their listeners are
 * attached without null checks.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

public class ContactScreen extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.contact_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager.getInstance().sendScreen("Contact");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.distributionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigationController().callPhone("+33100000001");
            }
        });

        view.findViewById(R.id.projectsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigationController().callPhone("+33100000002");
            }
        });

        return view;
    }
}
