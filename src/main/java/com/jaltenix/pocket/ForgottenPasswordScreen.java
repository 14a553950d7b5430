/*
 * Asks the server to send a password reset for an entered email address. The send button runs
 * requestPasswordReset, which first checks the address format locally. When that check fails it
 * shows an alert and does not contact the server. A valid address is sent through ApiClient under
 * a wait overlay, and once the overlay hides, an alert is shown whose button pops this screen.
 */
package com.jaltenix.pocket;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

public class ForgottenPasswordScreen extends BaseFragment {

    EditText emailField;
    public void setEmailField(EditText value) {
        emailField = value;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.forgotten_password_screen;
    }

    void requestPasswordReset() {
        String email = emailField.getText().toString();
        if (!email.matches("[a-zA-Z0-9._+-]+@([a-zA-Z0-9_-]+\\.+)+[a-zA-Z]+")) {
            AlertDialogFragment.AlertDialogBuilder alert = null;
            try {
                alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            alert.setTitle(Localization.translate("txt_100"))
                    .setDescription(Localization.translate("txt_115"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
            // Returning here keeps an invalid address from ever reaching the server.
            return;
        }

        final NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                // The field is read again once the overlay is showing.
                final String email = emailField.getText().toString();
                ApiClient.getInstance().requestPasswordReset(email, new ApiClient.Callback() {
                    @Override
                    public void onResult(String status, Object data, int statusCode) {
                        controller.hideWaitOverlay(new Runnable() {
                            @Override
                            public void run() {
                                // The status, data and status code are never examined, so the same
                                // alert follows any reply.
                                AlertDialogFragment.AlertDialogBuilder alert = null;
                                try {
                                    alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                } catch (AlertDialogFragment.AlertHostException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                alert.setTitle(Localization.translate("txt_100"))
                                        .setDescription(Localization.translate("txt_116"))
                                        .setCancelButton(Localization.translate("txt_142"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The screen is left only after the user closes the
                                                // alert.
                                                controller.popCurrentFragment();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager.getInstance().sendScreen("Mot de passe perdu");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setEmailField((EditText)view.findViewById(R.id.emailText));

        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordReset();
            }
        });

        return view;
    }
}
