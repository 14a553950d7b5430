/*
 * Lets the user change the account password: onCreateView binds the two text fields and the
 * button, and a click runs submitPassword. The new password is checked locally first, and any rule
 * that fails shows the same error alert from showPasswordError. A password that passes is sent
 * with the previous one through AccountManager under a wait overlay. The reply is handled only
 * after the overlay hides: any status but "ok" shows a failure alert, while "ok" saves the new
 * password to the preferences and shows a success alert whose button pops this screen.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.util.regex.Pattern;

public class ChangePasswordScreen extends BaseFragment {

    EditText previousPasswordField;
    public void setPreviousPasswordField(EditText value) {
        previousPasswordField = value;
    }

    EditText newPasswordField;
    public void setNewPasswordField(EditText value) {
        newPasswordField = value;
    }

    SLVButton changeButton;
    public void setChangeButton(SLVButton value) {
        changeButton = value;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.change_password_screen;
    }

    /**
     * Accepts a new password only if it has at least 6 characters, an ASCII letter and an ASCII
     * digit, checked in that order so the first failure stops the rest. For example "abc12" fails
     * on length, "abcdef" fails on the digit check, and "abc123" passes to the server call.
     */
    void submitPassword() {
        String newPassword = newPasswordField.getText().toString();

        if (newPassword.length() < 6) {
            showPasswordError();
            return;
        }

        Pattern containsLetter = Pattern.compile("[a-zA-Z]");
        if (!containsLetter.matcher(newPassword).find()) {
            showPasswordError();
            return;
        }

        Pattern containsNumber = Pattern.compile("[0-9]");
        if (!containsNumber.matcher(newPassword).find()) {
            showPasswordError();
            return;
        }

        final NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                // Both fields are read again here, once the overlay is showing, rather than
                // reusing the value checked above.
                String newPassword = newPasswordField.getText().toString();
                String previousPassword = previousPasswordField.getText().toString();
                AccountManager.getInstance().changePassword(newPassword, previousPassword, new ApiClient.Callback() {
                    @Override
                    public void onResult(final String status, final Object data, int statusCode) {
                        controller.hideWaitOverlay(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialogFragment.AlertDialogBuilder alert = null;
                                // Only the exact status string "ok" counts as success; any other
                                // status, including null, takes the failure branch.
                                boolean result = "ok".equals(status);
                                if (!result) {
                                    // Without an alert host the exception is only printed and the
                                    // user gets no feedback for this reply.
                                    try {
                                        alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    alert.setTitle(Localization.translate("txt_087"))
                                            .setDescription(Localization.translate("txt_126"))
                                            .setCancelButton(Localization.translate("txt_142"), null)
                                            .show();
                                }
                                else {
                                    // The stored "password" value is replaced before the success
                                    // alert appears, and commit writes it synchronously.
                                    preferences.edit().putString("password", newPasswordField.getText().toString()).commit();
                                    try {
                                        alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    alert.setTitle(Localization.translate("txt_087"))
                                            .setDescription(Localization.translate("txt_127"))
                                            .setCancelButton(Localization.translate("txt_142"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The screen is left only when the success alert's
                                                    // button is pressed.
                                                    getNavigationController().popCurrentFragment();
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shared by all three local checks, so the user sees one message whichever rule failed.
     */
    void showPasswordError() {
        AlertDialogFragment.AlertDialogBuilder alert = null;
        try {
            alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        } catch (AlertDialogFragment.AlertHostException e) {
            e.printStackTrace();
            return;
        }
        alert.setTitle(Localization.translate("txt_087"))
                .setDescription(Localization.translate("txt_125"))
                .setCancelButton(Localization.translate("txt_142"), null)
                .show();
    }

    /**
     * Loaded lazily in onCreateView and kept while the fragment lives, so it is set before any
     * button click can reach submitPassword.
     */
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager.getInstance().sendScreen("Changer de mot de passe");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setPreviousPasswordField((EditText)view.findViewById(R.id.previousText));
        setNewPasswordField((EditText)view.findViewById(R.id.passwordText));
        setChangeButton((SLVButton)view.findViewById(R.id.changeButton));

        if (preferences == null) {
            preferences = getActivity().getSharedPreferences("credentials", Context.MODE_PRIVATE);
        }

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        return view;
    }
}
