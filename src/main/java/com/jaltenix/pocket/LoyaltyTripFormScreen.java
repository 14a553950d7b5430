/*
 * Runs a trip request form. It prefills identity fields from the account, lets the user pick a
 * trip date and a city through a ListScreen picker, and posts the choice. Trip options are fetched
 * through ApiClient.getTravelDates only while the static tripOptions is null, so a loaded list is
 * shared by later instances. The city options are two fixed localized strings. Picker callbacks
 * set selectedTripId and selectedCity, and submitForm requires both; if either is missing it marks
 * the missing buttons red and shows an alert. A response with code 200 and status "ok" deducts
 * 1000 fidelity points locally, sends an event, updates the navigation bar and offers a return to
 * the nearest HomeScreen.
 */
package com.jaltenix.pocket;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class LoyaltyTripFormScreen extends BaseFragment {

    /**
     * Compared by reference in findFieldView, getOptions and showPicker to tell the date picker
     * from the city picker.
     */
    SLVButton datesButton;
    public void setDatesButton(SLVButton datesButton) {
        this.datesButton = datesButton;
    }
    public SLVButton getDatesButton() {
        return datesButton;
    }

    SLVButton cityButton;
    public void setCityButton(SLVButton cityButton) {
        this.cityButton = cityButton;
    }
    public SLVButton getCityButton() {
        return cityButton;
    }

    /**
     * Its click handler calls submitForm.
     */
    SLVButton sendButton;
    public void setSendButton(SLVButton sendButton) {
        this.sendButton = sendButton;
    }

    /**
     * The identity fields are display-only here: submitForm posts just the trip id and city.
     */
    TextView nameView;
    public void setNameView(TextView nameView) {
        this.nameView = nameView;
    }

    TextView firstNameView;
    public void setFirstNameView(TextView firstNameView) {
        this.firstNameView = firstNameView;
    }

    TextView companyView;
    public void setCompanyView(TextView companyView) {
        this.companyView = companyView;
    }

    TextView emailView;
    public void setEmailView(TextView emailView) {
        this.emailView = emailView;
    }

    TextView phoneView;
    public void setPhoneView(TextView phoneView) {
        this.phoneView = phoneView;
    }

    /**
     * Validates, then posts under a wait overlay, and reports the result in a dialog once the
     * overlay is hidden.
     */
    void submitForm() {
        final NavigationController controller = getNavigationController();
        if (selectedTripId == null || selectedCity == null) {
            // Highlight the missing choices
            if (selectedTripId == null)
                getDatesButton().setBackground(ContextCompat.getDrawable(controller, R.drawable.straight_red));
            if (selectedCity == null)
                getCityButton().setBackground(ContextCompat.getDrawable(controller, R.drawable.straight_red));
            // On a missing choice the form is not posted; the alert explains and the method
            // returns.
            AlertDialogFragment.AlertDialogBuilder builder;
            try {
                builder = new AlertDialogFragment.AlertDialogBuilder(controller);
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            builder.setTitle(Localization.translate("txt_088")).setDescription(Localization.translate("txt_113")).
                    setCancelButton(Localization.translate("txt_142"), null).show();
            return;
        }
        // The request starts inside the overlay's runnable. The result is handled in
        // hideWaitOverlay's runnable, so the dialog appears only after the overlay is gone.
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                // Only the selected trip id and city are sent.
                ApiClient.getInstance().postTravelForm(selectedTripId, selectedCity, new ApiClient.Callback() {
                    @Override
                    public void onResult(String message, final Object data, final int responseCode) {
                        controller.hideWaitOverlay(new Runnable() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public void run() {
                                // The response data is cast unchecked to a string-keyed map.
                                Map<String, Object> map = (Map<String, Object>)data;
                                AlertDialogFragment.AlertDialogBuilder builder;
                                // Anything other than code 200 with status "ok" is shown as a
                                // failure dialog, and the points are left unchanged.
                                if (200 != responseCode || !map.get("status").equals("ok")) {
                                    try {
                                        builder = new AlertDialogFragment.AlertDialogBuilder(controller);
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    builder.setTitle(Localization.translate("txt_088")).setDescription(Localization.translate("txt_111")).
                                            setCancelButton(Localization.translate("txt_142"), null).show();
                                } else {
                                    AccountManager accountManager = AccountManager.getInstance();
                                    // Deducts a fixed 1000 from the stored fidelity points, for
                                    // example 4500 becomes 3500, then shows the new value in the
                                    // navigation bar.
                                    accountManager.setFidelityPoints(accountManager.getFidelityPoints() - 1000);
                                    accountManager.sendEvent("Voyage", "Formulaire", "", null);
                                    controller.getNavigationBarController().getPointsTextView().setText(accountManager.getFidelityPoints() + "");
                                    try {
                                        builder = new AlertDialogFragment.AlertDialogBuilder(controller);
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    builder.setTitle(Localization.translate("txt_099")).setDescription(Localization.translate("txt_114")).
                                            setCancelButton(Localization.translate("txt_143"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Go back to the nearest home screen on the stack
                                            Stack<BaseFragment> list = getNavigationController().getFragmentStack();
                                            // Scans the fragment stack from the top down for the
                                            // nearest HomeScreen. If there is none, null is passed
                                            // to popFragment.
                                            ListIterator<BaseFragment> iterator = list.listIterator(list.size());
                                            BaseFragment homeScreen = null;

                                            while (iterator.hasPrevious()) {
                                                BaseFragment element = iterator.previous();
                                                if (element instanceof HomeScreen) {
                                                    homeScreen = element;
                                                    break;
                                                }
                                            }
                                            getNavigationController().popFragment(homeScreen);
                                        }
                                    }).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns the text view inside the dates or city button; for any other button, such as
     * sendButton, it returns null.
     */
    TextView findFieldView(SLVButton button) {
        TextView result = null;
        if (button == datesButton)
            result = (TextView)datesButton.findViewById(R.id.datesText);
        else if (button == cityButton)
            result = (TextView)cityButton.findViewById(R.id.cityText);
        return result;
    }

    /**
     * For the dates button, returns the labels of the loaded trips, skipping entries with no
     * "libelle", or an empty array before loading. Trips [{libelle A, id 1}, {id 2}, {libelle B,
     * id 3}] give ["A", "B"].
     */
    String[] getOptions(SLVButton button) {
        if (button == datesButton) {
            if (tripOptions == null)
                return new String[0];
            List<String> options = new ArrayList<>();
            for (Map<String, Object> trip : tripOptions) {
                Object label = trip.get("libelle");
                if (label != null)
                    options.add(label.toString());
            }
            return options.toArray(new String[options.size()]);
        }
        // Every other button gets the two fixed city choices.
        return new String[] { Localization.translate("txt_183"), Localization.translate("txt_184") };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_trip_form_screen;
    }
    /**
     * Static, so one loaded list serves every instance of the screen. Once it is non-null, later
     * date picks reuse it without fetching again.
     */
    static List<Map<String, Object>> tripOptions;
    /**
     * Null until a trip is picked; submitForm treats null as missing.
     */
    Integer selectedTripId;
    /**
     * Holds the chosen city label itself, not an index.
     */
    String selectedCity;

    void showPicker(final SLVButton button) {
        // The array is captured final so the selected index maps back to the same labels that were
        // shown.
        final String[] items = getOptions(button);
        Bundle args = new Bundle();
        args.putStringArray("Items", items);
        ListScreen picker = new ListScreen();
        picker.setArguments(args);
        picker.setListener(new ListScreen.ListItemListener() {
            @Override
            public void onItemSelected(int index) {
                // Clears any red marking left by a failed submit.
                button.setBackgroundColor(Color.WHITE);
                TextView field = findFieldView(button);
                field.setText(items[index]);
                field.setTextColor(Color.DKGRAY);
                if (button == cityButton)
                    selectedCity = items[index];
                else {
                    // The options skip trips without a label, so the index counts labelled trips only.
                    int labelled = -1;
                    // With the trips in getOptions' example, index 1 counts A as 0 and B as 1,
                    // giving id 3. The unlabelled trip is skipped because the null check
                    // short-circuits before ++labelled.
                    for (Map<String, Object> trip : tripOptions)
                        if (trip.get("libelle") != null && ++labelled == index)
                            selectedTripId = (Integer)trip.get("id");
                }
            }
        });
        // The picker is presented over this screen; selection arrives through the listener above.
        getNavigationController().presentFragment(picker);
    }

    /**
     * Fetches trips only while tripOptions is null, otherwise it opens the picker at once.
     */
    void loadThenShowPicker(final SLVButton button) {
        if (tripOptions == null) {
            final NavigationController controller = getNavigationController();
            controller.showWaitOverlay(new Runnable() {
                @Override
                public void run() {
                    ApiClient.getInstance().getTravelDates(new ApiClient.Callback() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onResult(String message, Object data, int responseCode) {
                            // The response is stored whatever the response code. If it is null,
                            // the picker is not shown and the next tap fetches again.
                            tripOptions = (List<Map<String, Object>>)data;
                            controller.hideWaitOverlay(new Runnable() {
                                @Override
                                public void run() {
                                    if (tripOptions != null)
                                        showPicker(button);
                                }
                            });
                        }
                    });
                }
            });
        } else
            showPicker(button);
    }

    /**
     * The city picker needs no fetch, so it opens directly.
     */
    void onPickerRequested(SLVButton button) {
        showPicker(button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setNameView((TextView)view.findViewById(R.id.nameTextView));
        setFirstNameView((TextView)view.findViewById(R.id.firstNameTextView));
        setCompanyView((TextView)view.findViewById(R.id.companyTextView));
        setEmailView((TextView)view.findViewById(R.id.emailAddressView));
        setPhoneView((TextView)view.findViewById(R.id.phoneNumberView));
        setDatesButton((SLVButton)view.findViewById(R.id.datesButton));
        setCityButton((SLVButton)view.findViewById(R.id.cityButton));
        setSendButton((SLVButton)view.findViewById(R.id.sendButton));
        // Prefills each identity field from the account and shows it in dark gray.
        AccountManager accountManager = AccountManager.getInstance();
        nameView.setText(accountManager.getLastName());
        nameView.setTextColor(Color.DKGRAY);
        firstNameView.setText(accountManager.getFirstName());
        firstNameView.setTextColor(Color.DKGRAY);
        companyView.setText(accountManager.getCompany());
        companyView.setTextColor(Color.DKGRAY);
        emailView.setText(accountManager.getEmail());
        emailView.setTextColor(Color.DKGRAY);
        phoneView.setText(accountManager.getMobile());
        phoneView.setTextColor(Color.DKGRAY);
        datesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dates button goes through the loader because its options come from the
                // server.
                loadThenShowPicker(datesButton);
            }
        });
        cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickerRequested(cityButton);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        return view;
    }
}
