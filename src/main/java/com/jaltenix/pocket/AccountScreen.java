/*
 * Builds the account menu screen: onCreateView inflates the layout, reports the screen name, looks
 * up five buttons and wires each to a method that opens another screen or starts a logout.
 * Profile, password and document buttons create a fresh fragment on each tap and hand it to the
 * navigation controller. The logout button runs a chain of callbacks: show a wait overlay, call
 * the account manager's logout, hide the overlay, then either show an error alert or pop the
 * stack.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.StatusCallback;

public class AccountScreen extends BaseFragment {

    /**
     * These references are filled in by onCreateView from the inflated layout and stay null before
     * it runs.
     */
    SLVButton infoButton;
    SLVButton passwordButton;
    SLVButton policyButton;
    SLVButton termsOfUseButton;
    SLVButton logoutButton;

    public void setInfoButton(SLVButton infoButton) {
        this.infoButton = infoButton;
    }

    /**
     * Each tap builds a new screen instance and leaves it to pushFragmentIfIdle to decide whether
     * it is actually pushed.
     */
    void openPasswordScreen() {
        getNavigationController().pushFragmentIfIdle(new ChangePasswordScreen());
    }

    public void setPasswordButton(SLVButton passwordButton) {
        this.passwordButton = passwordButton;
    }

    /**
     * The privacy document opens in the in-app web screen with one fixed address, whatever the
     * language.
     */
    void openPrivacyPolicy() {
        WebScreenFragment webScreen = new WebScreenFragment();
        webScreen.setPageUrl("http://www.company-docs.example/backoffice_be/app/mobile/docs/Politique-de-confidentialite.pdf");
        getNavigationController().pushFragmentIfIdle(webScreen);
    }

    public void setPolicyButton(SLVButton policyButton) {
        this.policyButton = policyButton;
    }

    /**
     * Update mode is chosen through SignUpFragment's static setter before the fragment is built;
     * the new instance itself receives no mode argument.
     */
    void openInfoScreen() {
        SignUpFragment.setDefaultMode(SignUpFragment.SignUpMode.Update);
        getNavigationController().pushFragmentIfIdle(new SignUpFragment());
    }

    public void setTermsOfUseButton(SLVButton termsOfUseButton) {
        this.termsOfUseButton = termsOfUseButton;
    }

    void openTermsOfUse() {
        WebScreenFragment webScreen = new WebScreenFragment();
        // Only a language exactly equal to "fr" selects the French terms document. Any other
        // value, and also a null language, selects the default document, because the literal is
        // the receiver of equals.
        webScreen.setPageUrl("fr".equals(Localization.getInstance().language) ? "http://www.company-docs.example/backoffice_be/app/mobile/docs/CGUFR.PDF" : "http://www.company-docs.example/backoffice_be/app/mobile/docs/CGU.PDF");
        getNavigationController().pushFragmentIfIdle(webScreen);
    }

    /**
     * The controller is captured once into a final local so the nested anonymous callbacks can use
     * it after the overlay and the network call return. Nothing here asks the user to confirm; the
     * logout starts as soon as this runs.
     */
    void confirmLogout() {
        final NavigationController controller = getNavigationController();
            controller.showWaitOverlay(new Runnable() {
                @Override
                public void run() {
                    // The logout is started from the runnable given to showWaitOverlay, not
                    // directly from the click.
                    AccountManager.getInstance().logout(new StatusCallback() {
                        @Override
                        public void onResult(final boolean hasError) {
                            // The result is handled inside the runnable given to hideWaitOverlay,
                            // so the alert or the pop is tied to the overlay being removed.
                            controller.hideWaitOverlay(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed logout shows an alert and the stack is left as is.
                                    // After a logout the second fragment of the stack is passed to
                                    // popFragment; get(1) throws if the stack holds fewer than two
                                    // fragments.
                                    if(hasError) {
                                        AlertDialogFragment.AlertDialogBuilder builder;
                                        // If the activity cannot host an alert, the exception is
                                        // printed and the method returns with no message shown and
                                        // the stack unchanged.
                                        try {
                                            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                        } catch(AlertDialogFragment.AlertHostException ex) {
                                            ex.printStackTrace();
                                            return;
                                        }
                                        builder.setTitle(Localization.translate("txt_089"))
                                                .setDescription(Localization.translate("txt_128"))
                                                .setCancelButton(Localization.translate("txt_142"), null)
                                                .show();
                                    } else {
                                        controller.popFragment(getNavigationController().getFragmentStack().get(1));
                                    }
                                }
                            });
                        }

                        // Only onResult drives this flow; the detailed result, including the
                        // authorization flag, is ignored.
                        @Override
                        public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {}
                    });
                }
            });
    }

    public void setLogoutButton(SLVButton logoutButton) {
        this.logoutButton = logoutButton;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_screen;
    }

    @Override
    public NavigationController.ToolbarItem getNavigationMode() {
        return NavigationController.ToolbarItem.Account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is reported before the layout is inflated, so it is sent again each time
        // the view is recreated.
        AccountManager.getInstance().sendScreen("Mon compte");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // findViewById returns null for an id missing from the layout, and setting the click
        // listener below would then throw.
        setInfoButton((SLVButton) view.findViewById(R.id.infoButton));
        setPasswordButton((SLVButton) view.findViewById(R.id.passwordButton));
        setPolicyButton((SLVButton) view.findViewById(R.id.policyButton));
        setTermsOfUseButton((SLVButton)view.findViewById(R.id.termsOfUseButton));
        setLogoutButton((SLVButton)view.findViewById(R.id.logoutButton));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoScreen();
            }
        });
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPasswordScreen();
            }
        });
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsOfUse();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        return view;
    }
}
