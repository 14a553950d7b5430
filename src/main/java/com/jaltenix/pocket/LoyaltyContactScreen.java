/*
 * Lets the user spend 20 loyalty points to send a contact request. onCreateView shows the current
 * balance once and wires the send button to onSendClicked. Below 20 points, an alert is shown and
 * no request is made. Otherwise postContact runs under a wait overlay. On success the 20 points
 * are deducted locally, an event is sent, the navigation bar count is refreshed, and a dialog
 * returns to HomeScreen; any other answer shows an error dialog.
 */
package com.jaltenix.pocket;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class LoyaltyContactScreen extends BaseFragment {

    TextView balanceView;

    public void setBalanceView(TextView balanceView) {
        this.balanceView = balanceView;
    }

    SLVButton sendButton;

    public void setSendButton(SLVButton sendButton) {
        this.sendButton = sendButton;
    }

    /**
     * Checks the balance, then posts the contact request and shows the result dialog once the
     * overlay is hidden.
     */
    void onSendClicked() {
        final NavigationController controller = getNavigationController();
        AccountManager manager = AccountManager.getInstance();
        // The 20-point minimum matches the 20 points deducted on success.
        if (manager.getFidelityPoints() < 20) {
            AlertDialogFragment.AlertDialogBuilder builder = null;
            try {
                builder = new AlertDialogFragment.AlertDialogBuilder(controller);
            } catch (AlertDialogFragment.AlertHostException ex) {
                ex.printStackTrace();
            }
            builder.setTitle(Localization.translate("txt_095"))
                    .setDescription(Localization.translate("txt_130"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
            return;
        }
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().postContact(new ApiClient.Callback() {

                    @Override
                    public void onResult(String what, final Object data, final int status) {
                        controller.hideWaitOverlay(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialogFragment.AlertDialogBuilder builder = null;
                                Map dataDict = ((Map) data);
                                // data is cast to a Map, and success requires both status 200 and
                                // a "status" value equal to "ok".
                                if (status == 200
                                        && dataDict.get("status").equals("ok")) {
                                    AccountManager manager = AccountManager.getInstance();
                                    // The balance is lowered locally rather than reloaded, e.g. 35
                                    // points become 15.
                                    int points = manager.getFidelityPoints() - 20;
                                    manager.setFidelityPoints(points);
                                    manager.sendEvent("SAV Express", "Contact", "", null);
                                    // The navigation bar count is set from the updated value so it
                                    // matches the new balance.
                                    controller.getNavigationBarController().getPointsTextView().setText("" + manager.getFidelityPoints());
                                    try {
                                        builder = new AlertDialogFragment.AlertDialogBuilder(controller);
                                    } catch (AlertDialogFragment.AlertHostException ex) {
                                        ex.printStackTrace();
                                    }
                                    builder.setTitle(Localization.translate("txt_333"))
                                            .setDescription(Localization.translate("txt_134"))
                                            .setCancelButton(Localization.translate("txt_143"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Searches the stack from the top for the nearest
                                                    // HomeScreen and pops back to it. If none exists,
                                                    // null is passed to popFragment.
                                                    NavigationController controller = getNavigationController();
                                                    Stack<BaseFragment> stack = controller.getFragmentStack();
                                                    BaseFragment lastFragment = null;
                                                    for (ListIterator<BaseFragment> it = stack.listIterator(stack.size()); it.hasPrevious(); ) {
                                                        BaseFragment fragment = it.previous();
                                                        if (fragment instanceof HomeScreen) {
                                                            lastFragment = fragment;
                                                            break;
                                                        }
                                                    }
                                                    controller.popFragment(lastFragment);
                                                }
                                            });
                                }
                                else {
                                    try {
                                        builder = new AlertDialogFragment.AlertDialogBuilder(controller);
                                    } catch (AlertDialogFragment.AlertHostException ex) {
                                        ex.printStackTrace();
                                    }
                                    builder.setTitle(Localization.translate("txt_095"))
                                            .setDescription(Localization.translate("txt_111"))
                                            .setCancelButton(Localization.translate("txt_142"), null);
                                }
                                builder.show();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_contact_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setBalanceView((TextView) view.findViewById(R.id.balanceTextView));
        setSendButton((SLVButton) view.findViewById(R.id.sendButton));

        // Read once when the view is created; the text is not updated by a later send.
        balanceView.setText("" + AccountManager.getInstance().getFidelityPoints());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });

        return view;
    }
}
