/*
 * Drives the product search home screen: typed references with live suggestions, a three-step
 * search, a new-products catalogue, barcode scanning and a loyalty entry. onRefresh runs once per
 * instance and counts visits in the "home" preferences, either prompting for missing account
 * details or showing the loyalty bubble. needsAccountDetails reads the restriction flag that this
 * count sets. The reference text, its suggestion map and the open suggestion dialog are shared
 * fields that the dialog listener, loadSuggestions and searchByReference read and write. Network
 * work runs under the controller's wait overlay, and every result path hides it before pushing a
 * screen or showing an alert.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeScreen extends BaseFragment {

    /**
     * Returns true only when the "restricted" flag has been stored (onRefresh sets it on the
     * seventh visit) and at least one of mobile, address, city or country is an empty string. The
     * AccountManager getters must not return null, since equals is called on them.
     */
    public static boolean needsAccountDetails() {
        SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("home", Context.MODE_PRIVATE);
        boolean needed = preferences.getBoolean("restricted", false);
        if (needed) {
            AccountManager manager = AccountManager.getInstance();
            if (manager.getMobile().equals("") ||
                    manager.getAddress().equals("") ||
                    manager.getCity().equals("") ||
                    manager.getCountry().equals(""))
                return true;
        }
        return false;
    }

    /**
     * Guards onRefresh so the visit count and prompts run once per fragment instance, not on every
     * refresh.
     */
    boolean initialized = false;

    SLVButton referenceFieldButton;
    public void setReferenceFieldButton(SLVButton value) {
        referenceFieldButton = value;
    }

    String reference;
    public void setReference(String value) {
        reference = value;
    }
    public String getReference() {
        return reference;
    }

    /**
     * Maps suggestion names to the action that opens that product. Each suggestion reply replaces
     * the whole map, and the dialog looks up its text here when it closes.
     */
    Map<String, Runnable> referenceActions;
    public void setReferenceActions(Map<String, Runnable> value) {
        referenceActions = value;
    }

    /**
     * Non-null only while the suggestion dialog is open, so late suggestion replies update the
     * dialog only then.
     */
    AutoCompleteFragment referenceDialog;

    SLVButton typeButton;
    public void setTypeButton(SLVButton value) {
        typeButton = value;
    }

    SLVButton referenceButton;
    public void setReferenceButton(SLVButton value) {
        referenceButton = value;
    }

    SLVButton eanButton;
    public void setEanButton(SLVButton value) {
        eanButton = value;
    }

    SLVButton loyaltyButton;
    public void setLoyaltyButton(SLVButton value) {
        loyaltyButton = value;
    }

    /**
     * When set before the view is created, onCreateView fills it into the label and runs a search
     * once.
     */
    String pendingReference;
    public void setPendingReference(String value) {
        pendingReference = value;
    }

    @Override
    protected int getLayoutId() {
        // Premium accounts get a different layout; onCreateView null-checks loyaltyButton, so a
        // layout may leave it out.
        if (AccountManager.getInstance().isPremium())
            return R.layout.home_loyalty_screen;
        return R.layout.home_screen;
    }

    @Override
    public NavigationController.ToolbarItem getNavigationMode() {
        return NavigationController.ToolbarItem.Search;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        if (initialized)
            return;

        initialized = true;

        boolean needDetails = false;

        // on the 3rd, 5th and 7th visit the user is asked for missing account details;
        // from the 7th visit on the app is restricted
        SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("home", Context.MODE_PRIVATE);
        // The stored count is incremented on every first refresh and saved whatever its value.
        // Once it is past 7 no case matches again, so each prompt fires at most once. For example
        // a stored 2 becomes 3 and triggers the details check.
        int check = preferences.getInt("check", 0);
        check++;

        SharedPreferences.Editor editor = preferences.edit();
        switch (check) {
            case 3:
            case 5: {
                AccountManager manager = AccountManager.getInstance();
                if (manager.getMobile().equals("") ||
                        manager.getAddress().equals("") ||
                        manager.getCity().equals("") ||
                        manager.getCountry().equals(""))
                    needDetails = true;
                break;
            }

            case 7: {
                // The flag is written along with the count below and then stays set, which makes
                // needsAccountDetails start checking the fields.
                editor.putBoolean("restricted", true);
                AccountManager manager = AccountManager.getInstance();
                if (manager.getMobile().equals("") ||
                        manager.getAddress().equals("") ||
                        manager.getCity().equals("") ||
                        manager.getCountry().equals(""))
                    needDetails = true;
                break;
            }
        }
        editor.putInt("check", check).commit();

        // The details prompt and the loyalty bubble exclude each other on one visit; a visit that
        // prompts does not advance the loyalty count.
        if (needDetails) {
            AlertDialogFragment.AlertDialogBuilder alert = null;
            try {
                alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            alert.setTitle(Localization.translate("txt_034"))
                    .setDescription(Localization.translate("txt_108"))
                    .setCancelButton(Localization.translate("txt_036"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignUpFragment.setDefaultMode(SignUpFragment.SignUpMode.Repeat);
                            getNavigationController().pushFragmentIfIdle(new SignUpFragment());
                        }
                    })
                    .show();
        }
        else {
            NavigationController controller = getNavigationController();
            if (!controller.getNavigationBarController().isLoyaltyButtonHidden()) {
                boolean loyaltyEnabled = NavigationBarFragment.isLoyaltyEnabled();
                if (!loyaltyEnabled) {
                    // every third visit the loyalty bubble is shown
                    int loyaltyCheck = preferences.getInt("loyaltyCheck", 0);
                    loyaltyCheck++;
                    // The count advances only while the loyalty button is visible and loyalty is
                    // not enabled. At 3 it resets to 0, so the bubble appears on counted visits 3,
                    // 6, 9 and so on.
                    if (loyaltyCheck == 3) {
                        controller.showBubble();
                        loyaltyCheck = 0;
                    }
                    editor.putInt("loyaltyCheck", loyaltyCheck).commit();
                }
            }
        }
    }

    /**
     * Builds the action that runs when a suggestion is chosen. Under the wait overlay it fetches
     * the product's details, then its record data, then hides the overlay and pushes a
     * RecordsScreen holding just that record at index 0. Each step starts only from the previous
     * step's callback.
     */
    Runnable buildReferenceAction(final String productReference) {
        return new Runnable() {
            @Override
            public void run() {
                final NavigationController controller = getNavigationController();
                controller.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        final ResultScreen.Product product = new ResultScreen.Product(productReference);
                        product.fetchDetails(new Runnable() {
                            @Override
                            public void run() {
                                final ProductLoader.ProductRecord record = new ProductLoader.ProductRecord(product);
                                record.fetchData(new Runnable() {
                                    @Override
                                    public void run() {
                                        controller.hideWaitOverlay(new Runnable() {
                                            @Override
                                            public void run() {
                                                RecordsScreen recordsFragment = new RecordsScreen();
                                                List<ProductLoader.ProductRecord> records = new ArrayList<ProductLoader.ProductRecord>();
                                                records.add(record);
                                                recordsFragment.setState(new RecordsScreen.RecordsState(records, 0));
                                                controller.pushFragmentIfIdle(recordsFragment);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
    }

    String lookupReference;
    /**
     * Requests suggestions for lookupReference and rebuilds referenceActions from the reply, keyed
     * by each result's "Nom" with an action for its "Ref". The LinkedHashMap keeps the reply's
     * order, a repeated name keeps the later result's action, and a null reply leaves an empty
     * map. Example: typing "abc" starts a request, and typing "abcd" before it returns only
     * updates lookupReference. When the "abc" reply arrives the values differ, so "abcd" is
     * requested next, and its reply clears lookupReference.
     */
    void loadSuggestions() {
        // lookupReference stays set while the request runs, so text typed meanwhile waits for it
        final String loadReference = lookupReference;
        ApiClient.getInstance().autocompleteProductName(loadReference, new ApiClient.Callback() {
            @Override
            public void onResult(String status, Object data, int statusCode) {
                Map<String, Runnable> nameMap = new LinkedHashMap<String, Runnable>();
                List<Map> results = (List<Map>)data;
                if (results != null) {
                    for (Map result : results) {
                        String productReference = (String)result.get("Ref");
                        nameMap.put((String)result.get("Nom"), buildReferenceAction(productReference));
                    }
                }
                setReferenceActions(nameMap);
                if (referenceDialog != null) {
                    List<String> list = new ArrayList<String>();
                    for (String name : nameMap.keySet()) {
                        list.add(name);
                    }
                    referenceDialog.setSuggestions(list);
                }
                // text typed while this request was running is looked up next
                if (loadReference.equals(lookupReference)) {
                    lookupReference = null;
                }
                else {
                    loadSuggestions();
                }
            }
        });
    }

    /**
     * Opens the suggestion dialog prefilled with the current reference and the last known
     * suggestion names. On dismiss the label is refreshed, and if the exact untrimmed text matches
     * a suggestion name, that product's action runs. Text shorter than three characters starts no
     * lookup.
     */
    void showReferenceDialog() {
        AutoCompleteFragment.AutoCompleteBuilder builder = null;
        try {
            builder = new AutoCompleteFragment.AutoCompleteBuilder(getNavigationController());
        } catch (AutoCompleteFragment.AutoCompleteHostException e) {
            e.printStackTrace();
            return;
        }
        List<String> list = new ArrayList<String>();
        for (String name : referenceActions.keySet()) {
            list.add(name);
        }
        referenceDialog = builder
                .setSearchText(getReference())
                .setSuggestions(list)
                .setListener(new AutoCompleteFragment.AutoCompleteListener() {
                    @Override
                    public void onDismissed(EditText field) {
                        setReference(field.getText().toString());
                        String reference = getReference().trim();
                        TextView label = (TextView)referenceFieldButton.findViewById(R.id.referenceTextView);
                        int color;
                        if (reference.equals("")) {
                            label.setText(Localization.translate("txt_159"));
                            color = Color.GRAY;
                        }
                        else {
                            label.setText(getReference());
                            color = Color.BLACK;
                        }
                        label.setTextColor(color);
                        Runnable action = referenceActions.get(getReference());
                        if (action != null) {
                            action.run();
                        }
                        // Cleared so suggestion replies arriving after the dialog closes only
                        // update referenceActions.
                        referenceDialog = null;
                    }

                    @Override
                    public void onTextChanged(String text) {
                        if (text.length() > 2) {
                            // A request starts only when none is running; otherwise
                            // loadSuggestions picks up the newer text when the current reply
                            // arrives.
                            boolean doLoad = lookupReference == null;
                            lookupReference = text;
                            if (doLoad) {
                                loadSuggestions();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Fetches product families under the wait overlay and pushes a category screen whose first
     * section is a fixed new-products entry, followed by the parsed families. A null reply shows
     * an error alert instead.
     */
    void showNewProducts() {
        final NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().getFamilies(new ApiClient.Callback() {
                    @Override
                    public void onResult(String status, final Object data, int statusCode) {
                        controller.hideWaitOverlay(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null) {
                                    List<WorkplaceCategoryScreen.Section> sections = new ArrayList<WorkplaceCategoryScreen.Section>();
                                    sections.add(new WorkplaceCategoryScreen.Section("nouveautes",
                                            Localization.translateCase("txt_023", false),
                                            null,
                                            android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.type_new)));
                                    sections.addAll(WorkplaceCategoryScreen.Section.parseSections((List) data));
                                    WorkplaceCategoryScreen fragment = new WorkplaceCategoryScreen();
                                    fragment.setSections(sections);
                                    getNavigationController().pushFragmentIfIdle(fragment);
                                }
                                else {
                                    AlertDialogFragment.AlertDialogBuilder alert = null;
                                    try {
                                        alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    alert.setTitle(Localization.translate("txt_089"))
                                            .setDescription(Localization.translate("txt_105"))
                                            .setCancelButton(Localization.translate("txt_142"), null)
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
     * Hides the overlay itself, so callers that reach it must not hide it again. The title is the
     * prefix plus the reference as it stands now, upper-cased: a prefix "X : " and a reference
     * "ab12" give "X : AB12".
     */
    void showResults(final List<String> productList, final String prefix) {
        getNavigationController().hideWaitOverlay(new Runnable() {
            @Override
            public void run() {
                List<ResultScreen.Product> products = new ArrayList<ResultScreen.Product>();
                for (String reference : productList) {
                    products.add(new ResultScreen.Product(reference));
                }
                ResultScreen pageFragment = new ResultScreen();
                pageFragment.setResults(new ResultScreen.SearchResults(prefix + getReference().toUpperCase(), products, false));
                navigationController.pushFragmentIfIdle(pageFragment);
            }
        });
    }

    /**
     * Rejects a blank reference with an alert, then tries the server's EAN, reference and name
     * searches in turn, each only after the previous one returned null or an empty list. The first
     * non-empty list is shown with a prefix naming the search that found it. If all three come
     * back empty, the overlay is hidden and a not-found alert is shown.
     */
    void searchByReference() {
        if (getReference().trim().equals("")) {
            AlertDialogFragment.AlertDialogBuilder alert = null;
            try {
                alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            alert.setTitle(Localization.translate("txt_089"))
                    .setDescription(Localization.translate("txt_106"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
            return;
        }

        // Captured once so all three searches use the same text even if the reference changes
        // meanwhile.
        final String reference = getReference();
        final NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().searchProductByEan(reference, new ApiClient.Callback() {
                    @Override
                    public void onResult(String status, Object data, int statusCode) {
                        if (data != null) {
                            List<String> productList = (List<String>) data;
                            if (productList.size() > 0) {
                                showResults(productList, Localization.translateCaseClean("txt_173", false)+" : ");
                                return;
                            }
                        }

                        ApiClient.getInstance().searchProductByRef(reference, new ApiClient.Callback() {
                            @Override
                            public void onResult(String status, Object data, int statusCode) {
                                if (data != null) {
                                    List<String> productList = (List<String>) data;
                                    if (productList.size() > 0) {
                                        showResults(productList, Localization.translateClean("txt_151") + " : ");
                                        return;
                                    }
                                }

                                ApiClient.getInstance().searchProductByName(reference, new ApiClient.Callback() {
                                    @Override
                                    public void onResult(String status, Object data, int statusCode) {
                                        if (data != null) {
                                            List<String> productList = (List<String>) data;
                                            if (productList.size() > 0) {
                                                showResults(productList, Localization.translateCaseClean("txt_040", false) + " : ");
                                                return;
                                            }
                                        }

                                        controller.hideWaitOverlay(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialogFragment.AlertDialogBuilder alert = null;
                                                try {
                                                    alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                                } catch (AlertDialogFragment.AlertHostException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                                alert.setTitle(Localization.translate("txt_089"))
                                                        .setDescription(Localization.translate("txt_105"))
                                                        .setCancelButton(Localization.translate("txt_142"), null)
                                                        .show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Stops silently when the controller reports no camera permission. The detector is limited to
     * EAN-13 and EAN-8 by OR-ing their format flags. If the detector is not operational an alert
     * is shown instead of the scanner; otherwise the scanner screen receives the detector.
     */
    void scanEan() {
        final NavigationController controller = getNavigationController();
        if (!controller.checkCameraPermission()) {
            return;
        }

        com.google.android.gms.vision.barcode.BarcodeDetector detector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(getActivity().getApplicationContext())
                .setBarcodeFormats(com.google.android.gms.vision.barcode.Barcode.EAN_13 | com.google.android.gms.vision.barcode.Barcode.EAN_8)
                .build();

        if (!detector.isOperational()) {
            AlertDialogFragment.AlertDialogBuilder alert = null;
            try {
                alert = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            alert.setTitle(Localization.translate("txt_103"))
                    .setDescription(Localization.translate("txt_107"))
                    .setCancelButton(Localization.translate("txt_142"), null)
                    .show();
            return;
        }

        BarcodeScannerFragment scannerFragment = new BarcodeScannerFragment();
        scannerFragment.setDetector(detector);
        getNavigationController().pushFragmentIfIdle(scannerFragment);
    }

    /**
     * Opens loyalty by acting as though the toolbar's more button had been clicked.
     */
    void openLoyalty() {
        ToolbarScreen toolbar = getNavigationController().getToolbarController();
        toolbar.onButtonClicked(toolbar.getMoreButton());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager.getInstance().sendScreen("Rechercher");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setReferenceFieldButton((SLVButton)view.findViewById(R.id.referenceFieldButton));
        setTypeButton((SLVButton)view.findViewById(R.id.typeButton));
        setReferenceButton((SLVButton)view.findViewById(R.id.referenceButton));
        setEanButton((SLVButton)view.findViewById(R.id.eanButton));
        setLoyaltyButton((SLVButton)view.findViewById(R.id.loyaltyButton));

        // referenceActions and reference are defaulted only when null, so they survive the view
        // being rebuilt for the same fragment.
        if (referenceActions == null) {
            setReferenceActions(new LinkedHashMap<String, Runnable>());
        }
        if (reference == null) {
            setReference("");
        }
        String reference = getReference().trim();
        TextView label = (TextView)referenceFieldButton.findViewById(R.id.referenceTextView);
        int color;
        // A blank reference shows the placeholder text in gray; any other reference is shown as
        // typed, in black.
        if (reference.equals("")) {
            label.setText(Localization.translate("txt_159"));
            color = Color.GRAY;
        }
        else {
            label.setText(getReference());
            color = Color.BLACK;
        }
        label.setTextColor(color);

        if (pendingReference != null) {
            // Runs after a one-second delay, and pendingReference is cleared before the search so
            // it runs only once for this value.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setReference(pendingReference);
                    TextView label = (TextView) referenceFieldButton.findViewById(R.id.referenceTextView);
                    label.setText(pendingReference);
                    label.setTextColor(Color.BLACK);
                    pendingReference = null;
                    searchByReference();
                }
            }, 1000);
        }

        referenceFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReferenceDialog();
            }
        });
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewProducts();
            }
        });
        referenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByReference();
            }
        });
        eanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanEan();
            }
        });
        // loyaltyButton is null when the inflated layout lacks it, so the listener is attached
        // only when the button is present.
        if (loyaltyButton != null) {
            loyaltyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLoyalty();
                }
            });
        }

        return view;
    }
}
