/*
 * Drives a sign-up and profile form screen that runs in one of three modes. onCreateView takes the
 * mode from the static default on first creation. Classic then shows page 0 of a three-page
 * registration, while Update and Repeat show one prefilled page. Each page is an inflated layout
 * that setupForm swaps into contentView, rebinding every field reference, so fields missing from
 * the current page are null and are checked throughout. The send and later buttons both run
 * attemptSubmit, which validates, moves between pages through advancePage and saveFormState, and
 * on the last step sends data through ApiClient or AccountManager behind a wait overlay.
 */
package com.jaltenix.pocket;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends BaseFragment {

    /**
     * Shared by every instance and read only in onCreateView the first time a fragment builds its
     * view, so setDefaultMode has to run before the fragment is first shown to have any effect on
     * it.
     */
    static SignUpMode defaultMode = SignUpMode.Classic;
    /**
     * Classic walks three pages and ends in ApiClient.createUser; Update and Repeat show a single
     * page and save through AccountManager.saveProfile, Update with the full update layout and
     * Repeat with the optional layout only.
     */
    public enum SignUpMode{
        Classic,
        Update,
        Repeat
    };

    /**
     * Guards the one-time copy of defaultMode into mode, so a rebuilt view keeps the mode the
     * fragment started with.
     */
    boolean initialized;
    SignUpMode mode;
    public static void setDefaultMode(SignUpMode mode){
        defaultMode = mode;
    }

    /**
     * -1 marks a single-page mode. In Classic it goes 0 (main layout), 1 (credentials), 2
     * (optional details); attemptSubmit advances while it is 0 or 1 and submits once it is past
     * them.
     */
    int page;

    RelativeLayout contentView;
    TextView titleView;
    ScrollView scrollView;
    SLVButton laterButton;
    SLVButton sendButton;
    PageControl pageControl;

    RelativeLayout formLayout;
    EditText nameText;
    EditText firstNameText;
    EditText companyText;
    SLVButton activityButton;
    EditText emailText;
    EditText addressText;
    EditText zipCodeText;
    EditText cityText;
    SLVButton countryButton;
    EditText phoneNumberText;
    EditText websiteText;
    EditText companyTypeText;
    EditText companyIdText;
    EditText vatIdText;
    TextView logoTextView;
    SLVButton logoButton;
    ImageView logoImageView;
    Bitmap logoBitmap;

    EditText passwordText;
    EditText confirmPasswordText;

    /**
     * Snapshot of entered data taken by saveFormState each time a Classic page is left, so input
     * from earlier pages survives after setupForm drops their views; all start empty.
     */
    String nameValue = "";
    String firstNameValue = "";
    String companyValue = "";
    String activityValue = "";
    String emailValue = "";
    String addressValue = "";
    String zipCodeValue = "";
    String cityValue = "";
    String countryValue = "";
    String phoneValue = "";
    String passwordValue = "";

    public void setPage(int page) {
        this.page = page;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public void setNameText(EditText nameText) {
        this.nameText = nameText;
    }

    public void setLogoImageView(ImageView logoImageView) {
        this.logoImageView = logoImageView;
    }

    public void setContentView(RelativeLayout contentView) {
        this.contentView = contentView;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setActivityButton(SLVButton activityButton) {
        this.activityButton = activityButton;
    }

    /**
     * Sends the Classic registration. Name, company, activity, email, zip and password come from
     * the values saved when earlier pages were left, while phone, address, city and country are
     * read straight from the optional page's views, because no saveFormState runs between that
     * page and submission. Those four views must therefore be bound, which holds only when the
     * optional layout is showing.
     */
    void submitRegistration(ApiClient.Callback cb){
        ApiClient.getInstance().createUser(nameValue, firstNameValue, companyValue, activityValue, emailValue, addressValue, zipCodeValue, cityValue, countryValue, phoneNumberText.getText().toString(), passwordValue,
                addressText.getText().toString(), cityText.getText().toString(), getLabelView(countryButton).getText().toString(),cb);
    }

    /**
     * For every profile field, uses the view's current text when the current layout has that view
     * and otherwise falls back to the value AccountManager already holds, so a page showing only
     * some fields still saves a complete profile. The activity label is converted with
     * mapActivityType before it is saved.
     */
    void updateProfile(AccountManager.SyncCallback cb){
        AccountManager am = AccountManager.getInstance();
        am.saveProfile(am.buildProfileMap(
                nameText != null ? nameText.getText().toString() : am.getLastName(),
                firstNameText != null ? firstNameText.getText().toString() : am.getFirstName(),
                companyText != null ? companyText.getText().toString() : am.getCompany(),
                activityButton != null ? mapActivityType(getLabelView(activityButton).getText().toString()) : am.getActivity(),
                countryButton != null ? getLabelView(countryButton).getText().toString() : am.getCountry(),
                zipCodeText != null ? zipCodeText.getText().toString() : am.getPostalCode(),
                cityText != null ? cityText.getText().toString() : am.getCity(),
                addressText != null ? addressText.getText().toString() : am.getAddress(),
                phoneNumberText != null ? phoneNumberText.getText().toString() : am.getMobile(),
                emailText != null ? emailText.getText().toString() : am.getEmail(),
                websiteText != null ? websiteText.getText().toString() : am.getWebsite(),
                companyTypeText != null ? companyTypeText.getText().toString() : am.getLegalForm(),
                companyIdText != null ? companyIdText.getText().toString() : am.getSiret(),
                vatIdText != null ? vatIdText.getText().toString() : am.getVatNumber(),
                logoBitmap != null ? logoBitmap : am.getLogo()
        ), cb);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * The layout is inflated without a parent; setupForm attaches it to contentView and then gives
     * it full-width, wrap-content layout params.
     */
    void showLayout(int layoutId){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout formLayout = (RelativeLayout)inflater.inflate(layoutId,null);
        setupForm(formLayout);
    }

    public void setFirstNameText(EditText firstNameText) {
        this.firstNameText = firstNameText;
    }

    /**
     * Installs a newly inflated form page and rebinds every field reference and control listener
     * to the views it contains.
     */
    public void setupForm(RelativeLayout formLayout){

        // Only one form page is attached at a time, so the previous page is removed before the new
        // one is added.
        if(this.formLayout != null) contentView.removeView(this.formLayout);

        this.formLayout = formLayout;

        contentView.addView(formLayout);
        formLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Each lookup is assigned even when it returns null, which clears references to the
        // previous page's views; the null checks elsewhere rely on this to know which fields the
        // current page has.
        setNameText((EditText) formLayout.findViewById(R.id.nameText));
        setFirstNameText((EditText) formLayout.findViewById(R.id.firstNameText));
        setCompanyText((EditText) formLayout.findViewById(R.id.companyText));
        setActivityButton((SLVButton) formLayout.findViewById(R.id.activityButton));
        setEmailText((EditText) formLayout.findViewById(R.id.emailText));
        setPasswordText((EditText) formLayout.findViewById(R.id.passwordText));
        setConfirmPasswordText((EditText) formLayout.findViewById(R.id.confirmPasswordText));
        setPhoneText((EditText) formLayout.findViewById(R.id.phoneNumberText));
        setAddressText((EditText) formLayout.findViewById(R.id.addressText));
        setZipCodeText((EditText) formLayout.findViewById(R.id.zipCodeText));
        setCityText((EditText) formLayout.findViewById(R.id.cityText));
        setCountryButton((SLVButton) formLayout.findViewById(R.id.countryButton));
        setWebsiteText((EditText) formLayout.findViewById(R.id.websiteText));
        setCompanyTypeText((EditText) formLayout.findViewById(R.id.companyTypeText));
        setCompanyIdText((EditText) formLayout.findViewById(R.id.companyIdText));
        setVatIdText((EditText) formLayout.findViewById(R.id.vatIdText));
        setLogoTextView((TextView) formLayout.findViewById(R.id.logoTextView));
        setLogoButton((SLVButton) formLayout.findViewById(R.id.logoButton));
        setLogoImageView((ImageView) formLayout.findViewById(R.id.logoImageView));

        // Listeners are attached only to the pick buttons the current page actually contains.
        if(activityButton != null) {
            activityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog(activityButton);
                }
            });
        }
        if(countryButton != null) {
            countryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog(countryButton);
                }
            });
        }
        if(logoButton != null) {
            logoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickLogo();
                }
            });
        }
    }

    public void setLogoTextView(TextView logoTextView) {
        this.logoTextView = logoTextView;
    }

    public void setCountryButton(SLVButton countryButton) {
        this.countryButton = countryButton;
        if (countryButton != null){
            TextView countryLabel = (TextView)countryButton.findViewById(R.id.countryText);
            // An empty country label is filled with the first country option, which
            // getCountryOptions puts at the top, so a country is always preselected.
            if(countryLabel != null && countryLabel.getText().length() == 0) countryLabel.setText(getCountryOptions()[0]);
        }
    }

    public void setMode(SignUpMode mode) {
        this.mode = mode;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setCompanyText(EditText companyText) {
        this.companyText = companyText;
    }

    public void setLogoButton(SLVButton logoButton) {
        this.logoButton = logoButton;
    }

    public void setEmailText(EditText emailText) {
        this.emailText = emailText;
    }

    public void setSendButton(SLVButton sendButton) {
        this.sendButton = sendButton;
    }

    public void setAddressText(EditText addressText) {
        this.addressText = addressText;
    }

    public void setLaterButton(SLVButton laterButton) {
        this.laterButton = laterButton;
    }

    /**
     * Builds the list of mandatory inputs for the current page only: a field counts as required
     * when its id exists in formLayout. With the main page, for example, name, first name,
     * company, zip and email are checked if that layout holds them. A page with none of these ids
     * yields an empty array, and attemptSubmit then has nothing to check.
     */
    EditText[] getRequiredFields(){
        List<EditText> texts = new ArrayList<EditText>();

        if(formLayout.findViewById(R.id.nameText) != null) texts.add(nameText);
        if(formLayout.findViewById(R.id.firstNameText) != null) texts.add(firstNameText);
        if(formLayout.findViewById(R.id.companyText) != null) texts.add(companyText);
        if(formLayout.findViewById(R.id.zipCodeText) != null) texts.add(zipCodeText);
        if(formLayout.findViewById(R.id.emailText) != null) texts.add(emailText);
        if(formLayout.findViewById(R.id.passwordText) != null) texts.add(passwordText);
        if(formLayout.findViewById(R.id.confirmPasswordText) != null) texts.add(confirmPasswordText);

        EditText[] array = new EditText[texts.size()];
        texts.toArray(array);
        return array;
    }

    @Override
    protected int getLayoutId(){
        return R.layout.sign_up_screen;
    }

    public void setZipCodeText(EditText zipCodeText) {
        this.zipCodeText = zipCodeText;
    }

    /**
     * Matches the button by identity against the two bound pick buttons; any other button gets
     * null.
     */
    String[] getOptionsFor(SLVButton button){
        String[] options = null;
        if(button == activityButton){
            options = getActivityOptions();
        } else if(button == countryButton){
            options = getCountryOptions();
        }
        return options;
    }

    /**
     * Returns the text view inside a pick button that shows its current choice, or null for a
     * button that is neither bound pick button.
     */
    TextView getLabelView(SLVButton button){
        TextView result = null;
        if(button == activityButton){
            result = (TextView)activityButton.findViewById(R.id.activityText);
        } else if(button == countryButton){

            result = (TextView)countryButton.findViewById(R.id.countryText);
            // Reading the country label also fills in the first option when it is empty, so
            // callers never see a blank country.
            if(result.getText() == null || result.getText().length() == 0) result.setText(getCountryOptions()[0]);
        }
        return result;
    }

    public void setCityText(EditText cityText) {
        this.cityText = cityText;
    }

    public void setPhoneText(EditText phoneNumberText) {
        this.phoneNumberText = phoneNumberText;
    }

    /**
     * Opens a list of choices for a pick button through the navigation controller. On selection
     * the label shows the chosen text in black, and an activity choice also switches the
     * company-specific fields.
     */
    void showOptionsDialog(final SLVButton button){

        final String[] options = getOptionsFor(button);

        Bundle arguments = new Bundle();
        // ListScreen reads its choices from the Items argument, and the index it reports back
        // indexes this same options array.
        arguments.putStringArray("Items", options);
        ListScreen frag = new ListScreen();
        frag.setArguments(arguments);
        frag.setListener(new ListScreen.ListItemListener() {
            @Override
            public void onItemSelected(int which) {
                TextView label = getLabelView(button);
                label.setText(options[which]);
                label.setTextColor(Color.BLACK);
                String opt = options[which];
                if(button == activityButton && !opt.equals("")){
                    // Choosing the activity whose label mapActivityType maps to "particulier"
                    // hides the company fields, compared without case. Any other non-empty
                    // activity shows them again; a country choice leaves them as they are.
                    if(opt.toLowerCase().equals(Localization.translate("txt_055").toLowerCase())){
                        // On a page lacking either company field, the handler returns here after
                        // the label has been set, so visibility is toggled only on layouts that
                        // have these fields.
                        if(companyIdText == null || vatIdText == null) return;
                        int visibility = View.GONE;
                        companyIdText.setVisibility(visibility);
                        vatIdText.setVisibility(visibility);
                        companyTypeText.setVisibility(visibility);
                        logoTextView.setVisibility(visibility);
                        logoButton.setVisibility(visibility);
                    } else {
                        if(companyIdText == null || vatIdText == null) return;
                        int visibility = View.VISIBLE;
                        companyIdText.setVisibility(visibility);
                        vatIdText.setVisibility(visibility);
                        companyTypeText.setVisibility(visibility);
                        logoTextView.setVisibility(visibility);
                        logoButton.setVisibility(visibility);
                    }
                }
            }
        });
        // The list opens as its own fragment; the selection arrives later through the listener
        // above, after this method has returned.
        getNavigationController().presentFragment(frag);
    }

    /**
     * Fourteen localized activity labels; attemptSubmit treats the activity as chosen only when
     * the label text is exactly one of these strings.
     */
    String[] getActivityOptions(){
        String[] options = new String[]{
                Localization.translate("txt_043"),
                Localization.translate("txt_044"),
                Localization.translate("txt_045"),
                Localization.translate("txt_046"),
                Localization.translate("txt_047"),
                Localization.translate("txt_048"),
                Localization.translate("txt_049"),
                Localization.translate("txt_050"),
                Localization.translate("txt_051"),
                Localization.translate("txt_052"),
                Localization.translate("txt_053"),
                Localization.translate("txt_054"),
                Localization.translate("txt_055"),
                Localization.translate("txt_056"),
        };
        return options;
    }

    public void setPasswordText(EditText passwordText) {
        this.passwordText = passwordText;
    }

    /**
     * Turns a displayed activity label into the code that is saved. Several labels share one code.
     * For example, the label for txt_049 gives installateur and the label for txt_050 gives
     * prescripteur. The map also has keys for txt_193 and txt_194, which getActivityOptions does
     * not offer. If two translations are the same string, the later put wins.
     */
    String mapActivityType(String type){
        Map<String,String> map = new HashMap<String, String>();
        map.put(Localization.translate("txt_043"),"installateur");
        map.put(Localization.translate("txt_044"),"distributeur");
        map.put(Localization.translate("txt_193"),"prescripteur");
        map.put(Localization.translate("txt_045"),"prescripteur");
        map.put(Localization.translate("txt_046"),"prescripteur");
        map.put(Localization.translate("txt_047"),"prescripteur");
        map.put(Localization.translate("txt_048"),"prescripteur");
        map.put(Localization.translate("txt_049"),"installateur");
        map.put(Localization.translate("txt_050"),"prescripteur");
        map.put(Localization.translate("txt_051"),"prescripteur");
        map.put(Localization.translate("txt_052"),"prescripteur");
        map.put(Localization.translate("txt_053"),"prescripteur");
        map.put(Localization.translate("txt_054"),"prescripteur");
        map.put(Localization.translate("txt_055"),"particulier");
        map.put(Localization.translate("txt_194"),"employe");
        map.put(Localization.translate("txt_056"),"autre");
        String result = map.get(type);
        // Any text that matches no label, such as an untouched placeholder, maps to subscriber
        // instead of null.
        return result != null ? result : "subscriber";
    }

    /**
     * Lists the country names of all available locales, shown in the default locale, without
     * duplicates, sorted for the user's language, with France moved to the top.
     */
    String[] getCountryOptions(){
        List<String> options = new ArrayList();
        String france = null;
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            // Names are compared exactly, so each country is added once even though many locales
            // share it. France is never added inside the loop, so it is met again for each of its
            // locales and only reassigned.
            if (country != null && !country.equals("") && !options.contains(country)){

                String countryCode = "";
                // getISO3Country can throw MissingResourceException for some locales; the code
                // then stays empty and that country is kept as an ordinary entry.
                try{
                    countryCode = locale.getISO3Country();
                } catch(MissingResourceException e){
                    e.printStackTrace();
                }
                // France is kept aside and put at the top of the sorted list
                if(countryCode.equals("FRA")){
                    france = country;
                } else {
                    options.add(country);
                }
            }
        }
        // Collator ordering follows the default language's rules. For example, Germany, Belgium
        // and, set aside, France sort to Belgium, Germany and then become France, Belgium, Germany
        // after the insert below.
        Collections.sort(options, Collator.getInstance(Locale.getDefault()));
        options.add(0, france);
        return options.toArray(new String[options.size()]);
    }

    /**
     * Title text for dialogs and screen tracking: lowercased, then only the first letter is
     * capitalised, so SIGN UP becomes Sign up.
     */
    String getTitleText(){
        String title = getTitleView().getText().toString().toLowerCase();
        return title.substring(0, 1).toUpperCase() + title.substring(1);
    }

    public void setConfirmPasswordText(EditText confirmPasswordText) {
        this.confirmPasswordText = confirmPasswordText;
    }

    /**
     * Shown when a required field is blank, the activity is not one of the offered labels, or, for
     * Classic, before the password checks.
     */
    void showRequiredError(){
        AlertDialogFragment.AlertDialogBuilder builder = null;
        try{
            // Building the dialog can throw AlertHostException; the error is printed and no dialog
            // is shown.
            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        } catch (AlertDialogFragment.AlertHostException e) {
            e.printStackTrace();
            return;
        }
        builder.setTitle(getTitleText()).setDescription(Localization.translate("txt_067"))
                .setCancelButton(Localization.translate("txt_142"), null).show();
    }

    public void setWebsiteText(EditText websiteText) {
        this.websiteText = websiteText;
    }

    public void setCompanyTypeText(EditText companyTypeText) {
        this.companyTypeText = companyTypeText;
    }

    void showPasswordMismatchError(){
        AlertDialogFragment.AlertDialogBuilder builder = null;
        try{
            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        } catch (AlertDialogFragment.AlertHostException e) {
            e.printStackTrace();
            return;
        }
        builder.setTitle(getTitleText()).setDescription(Localization.translate("txt_136"))
                .setCancelButton(Localization.translate("txt_142"), null).show();
    }

    public void setCompanyIdText(EditText companyIdText) {
        this.companyIdText = companyIdText;
    }

    void showPasswordRuleError(){
        AlertDialogFragment.AlertDialogBuilder builder = null;
        try{
            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        } catch (AlertDialogFragment.AlertHostException e) {
            e.printStackTrace();
            return;
        }
        builder.setTitle(getTitleText()).setDescription(Localization.translate("txt_125"))
                .setCancelButton(Localization.translate("txt_142"), null).show();
    }

    public void setVatIdText(EditText vatIdText) {
        this.vatIdText = vatIdText;
    }

    /**
     * Copies each bound field into its saved value and keeps the old value when the field is
     * absent from the current page. For example, a name typed on page 0 stays in nameValue after
     * page 1 replaces the views and nameText becomes null.
     */
    void saveFormState(){
        nameValue = nameText != null ? nameText.getText().toString() : nameValue;
        firstNameValue = firstNameText != null ? firstNameText.getText().toString() : firstNameValue;
        companyValue = companyText != null ? companyText.getText().toString() : companyValue;
        // The activity is stored already mapped, so activityValue holds a code such as
        // installateur, not the label text.
        activityValue = activityButton != null ? mapActivityType(getLabelView(activityButton).getText().toString()) : activityValue;
        countryValue = countryButton != null ? getLabelView(countryButton).getText().toString() : countryValue;
        zipCodeValue = zipCodeText != null ? zipCodeText.getText().toString() : zipCodeValue;
        cityValue = cityText != null ? cityText.getText().toString() : cityValue;
        addressValue = addressText != null ? addressText.getText().toString() : addressValue;
        phoneValue = phoneNumberText != null ? phoneNumberText.getText().toString() : phoneValue;
        emailValue = emailText != null ? emailText.getText().toString() : emailValue;
        passwordValue = passwordText != null ? passwordText.getText().toString() : passwordValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The mode is taken from the static defaultMode only the first time a view is created.
        // When the view is rebuilt later, the mode it started with is kept, even if setDefaultMode
        // has changed the default since.
        if(!isInitialized()){
            setMode(defaultMode);
            setInitialized(true);
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setTitleView((TextView) view.findViewById(R.id.titleView));
        setScrollView((ScrollView) view.findViewById(R.id.scrollView));
        setContentView((RelativeLayout) view.findViewById(R.id.contentView));
        setLaterButton((SLVButton) view.findViewById(R.id.laterButton));
        setSendButton((SLVButton) view.findViewById(R.id.sendButton));
        setPageControl((PageControl) view.findViewById(R.id.pageControl));

        // The later button runs the same validation and submit path as the send button; it is
        // shown only from page 2 on.
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        // Each mode branch chooses the page to show and sets page, which the code after the switch
        // uses to set up the page indicator and the later button.
        switch(mode){

            case Repeat:
                // custom layout
                View superview = view.findViewById(R.id.superview);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)superview.getLayoutParams();
                float dp = 80f;
                Resources resources = getActivity().getResources();
                // Converts 80dp into pixels for the current density; at a density of 2.0 this
                // gives a 160px bottom margin.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
                params.bottomMargin = px;
                superview.setLayoutParams(params);
                // Single-page mode: no page indicator, and attemptSubmit goes straight to
                // submission.
                setPage(-1);
                showLayout(R.layout.sign_up_screen_optional);
                AccountManager accountManager = AccountManager.getInstance();
                // Prefills the optional page from the stored account. These views must exist in
                // sign_up_screen_optional, because they are used without null checks.
                phoneNumberText.setText(accountManager.getMobile());
                addressText.setText(accountManager.getAddress());
                cityText.setText(accountManager.getCity());
                String country = accountManager.getCountry();
                // The stored country is shown only when it is non-empty, with its first letter
                // capitalised; otherwise the label keeps the default first option.
                if(country != null && country.length() > 0){
                    TextView label = getLabelView(countryButton);
                    label.setText(country.substring(0, 1).toUpperCase() + country.substring(1));
                    label.setTextColor(Color.BLACK);
                }

                break;

            case Update:

                // Update shows every profile field, prefilled from AccountManager, and keeps the
                // stored logo in logoBitmap so updateProfile resends it unless a new one is
                // picked.
                titleView.setText(Localization.translateCase("txt_037",false));

                superview = view.findViewById(R.id.superview);
                params = (RelativeLayout.LayoutParams)superview.getLayoutParams();
                dp = 80f;
                resources = getActivity().getResources();
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
                params.bottomMargin = px;
                superview.setLayoutParams(params);
                setPage(-1);
                showLayout(R.layout.sign_up_screen_update);
                accountManager = AccountManager.getInstance();
                setLogoBitmap(accountManager.getLogo());
                String lastName = accountManager.getLastName();
                nameText.setText(lastName);
                String firstName = accountManager.getFirstName();
                firstNameText.setText(firstName);
                companyText.setText(accountManager.getCompany());
                // Company fields start visible and are hidden below only when the stored activity
                // equals the txt_055 label, ignoring case, which is the same rule the activity
                // picker applies.
                companyIdText.setVisibility(View.VISIBLE);
                vatIdText.setVisibility(View.VISIBLE);
                companyTypeText.setVisibility(View.VISIBLE);
                logoTextView.setVisibility(View.VISIBLE);
                logoButton.setVisibility(View.VISIBLE);
                String activity = accountManager.getActivity();
                // An empty stored activity leaves the activity label untouched.
                if(!activity.equals("")){
                    TextView label = getLabelView(activityButton);
                    label.setText(activity.substring(0, 1).toUpperCase() + activity.substring(1));
                    label.setTextColor(Color.BLACK);
                    if(activity.toLowerCase().equals(Localization.translate("txt_055").toLowerCase())){
                        int visibility = View.GONE;
                        companyIdText.setVisibility(visibility);
                        vatIdText.setVisibility(visibility);
                        companyTypeText.setVisibility(visibility);
                        logoTextView.setVisibility(visibility);
                        logoButton.setVisibility(visibility);
                    }
                }
                String email = accountManager.getEmail();
                emailText.setText(email);
                addressText.setText(accountManager.getAddress());
                zipCodeText.setText(accountManager.getPostalCode());
                cityText.setText(accountManager.getCity());
                country = accountManager.getCountry();
                if(!country.equals("")){
                    TextView label = getLabelView(countryButton);
                    label.setText(country.substring(0, 1).toUpperCase() + country.substring(1));
                    label.setTextColor(Color.BLACK);
                }
                phoneNumberText.setText(accountManager.getMobile());
                String website = accountManager.getWebsite();

                websiteText.setText(website);
                companyTypeText.setText(accountManager.getLegalForm());
                companyIdText.setText(accountManager.getSiret());
                vatIdText.setText(accountManager.getVatNumber());
                // Shows the stored logo bitmap as the current logo image.
                logoImageView.setImageDrawable(new BitmapDrawable(getActivity().getResources(), logoBitmap));


                break;

            // Classic starts on page 0 with the main layout, and the send button shows the next
            // icon until advancePage switches it on the last page.
            default:
                setPage(0);
                showLayout(R.layout.sign_up_screen_main);
                ImageView sendImageView = (ImageView)sendButton.findViewById(R.id.sendImageView);
                Drawable nextDrawable = ActivityCompat.getDrawable(getActivity(), R.drawable.form_next);
                sendImageView.setImageDrawable(nextDrawable);
                break;

        }

        // Multi-page mode shows a three-dot indicator that cannot be tapped and follows page;
        // single-page mode keeps its space but hides it.
        boolean singlePage = page == -1;
        pageControl.setVisibility(singlePage ? View.INVISIBLE : View.VISIBLE);
        if(!singlePage){
            pageControl.setPageCount(getActivity(), 3);
            pageControl.setEnabled(false);
            pageControl.setCurrentPage(page);
        }

        // Hidden on pages -1, 0 and 1 and shown only from page 2 on.
        laterButton.setVisibility(page < 2 ? View.INVISIBLE : View.VISIBLE);

        AccountManager am = AccountManager.getInstance();
        // Reports the screen to AccountManager under the capitalised title.
        am.sendScreen(getTitleText());

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Validates the current page in a fixed order and stops at the first failure with a dialog. If
     * all checks pass, it either moves to the next Classic page or submits. The activity and
     * password checks run only in Classic and only when their views are on the current page.
     * Required-field and email checks apply in every mode.
     */
    void attemptSubmit(){

        if(mode == SignUpMode.Classic){
            // A label that is not exactly one of the offered activity strings, such as an
            // untouched placeholder, counts as missing.
            boolean activityWrong = activityButton != null && !Arrays.asList(getActivityOptions()).contains(getLabelView(activityButton).getText().toString());
            if(activityWrong){
                showRequiredError();
                return;
            }

            if(passwordText != null){

                String pwd = passwordText.getText().toString();
                // The confirmation field is assumed to be on the same page as the password field.
                boolean match = pwd.equals(confirmPasswordText.getText().toString());
                if(!match){
                    showPasswordMismatchError();
                    return;
                }
                // Rules checked in order: at least six characters, one ASCII letter, one digit.
                // For example, abc12 fails on length, abcdef fails on digit and abc123 passes.
                if(pwd.length() < 6){
                    showPasswordRuleError();
                    return;
                }
                Pattern letter = Pattern.compile("[a-zA-Z]");
                Matcher hasLetter = letter.matcher(pwd);
                if(!hasLetter.find()){
                    showPasswordRuleError();
                    return;
                }
                Pattern digit = Pattern.compile("[0-9]");
                Matcher hasDigit = digit.matcher(pwd);
                if(!hasDigit.find()){
                    showPasswordRuleError();
                    return;
                }
            }
        }

        // Text is trimmed, so a field holding only spaces counts as empty.
        EditText[] toCheck = getRequiredFields();
        for(EditText t : toCheck){
            if(t.getText().toString().trim().equals("")){
                showRequiredError();
                return;
            }
        }

        if(emailText != null && !emailText.getText().toString().matches("[a-zA-Z0-9._+-]+@([a-zA-Z0-9_-]+\\.+)+[a-zA-Z]+")){
            AlertDialogFragment.AlertDialogBuilder builder = null;
            try{
                builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
            } catch (AlertDialogFragment.AlertHostException e) {
                e.printStackTrace();
                return;
            }
            builder.setTitle(getTitleText()).setDescription(Localization.translate("txt_115"))
                    .setCancelButton(Localization.translate("txt_142"), null).show();
            return;
        }

        // Pages 0 and 1 only move forward; submission happens from page 2 or in single-page mode
        // (-1).
        if(page > -1 && page < 2){
            advancePage();
            return;
        }

        final NavigationController navigationController = getNavigationController();
        // Network work starts inside the wait overlay callback, and each result first hides the
        // overlay before showing its dialog.
        navigationController.showWaitOverlay(new Runnable() {
            @Override
            public void run() {

                // Update and Repeat save the profile; Classic creates the account.
                if(mode == SignUpMode.Update || mode == SignUpMode.Repeat) {

                    updateProfile(new AccountManager.SyncCallback() {
                        @Override
                        public void onSynced(String result, Object object, int code, final List<String> fields) {
                            navigationController.hideWaitOverlay(new Runnable() {
                                @Override
                                public void run() {
                                    String message = Localization.translate("txt_068");
                                    // A non-empty fields list switches the message from the
                                    // success text to txt_181 followed by the localized name of
                                    // each reported field id, joined with no separator.
                                    if(fields.size() > 0){
                                        final Map<String,String> fieldNames = new HashMap<String, String>();
                                        fieldNames.put("activite",Localization.translate("txt_195"));
                                        fieldNames.put("cp",Localization.translate("txt_196"));
                                        fieldNames.put("mail",Localization.translate("txt_197"));
                                        fieldNames.put("mobile",Localization.translate("txt_198"));
                                        fieldNames.put("nom",Localization.translate("txt_199"));
                                        fieldNames.put("pays",Localization.translate("txt_200"));
                                        fieldNames.put("prenom",Localization.translate("txt_201"));
                                        fieldNames.put("societe",Localization.translate("txt_202"));
                                        fieldNames.put("ville",Localization.translate("txt_203"));
                                        fieldNames.put("adresse",Localization.translate("txt_204"));
                                        message = Localization.translateClean("txt_181");
                                        for(String id : fields){
                                            message += fieldNames.get(id);
                                        }
                                    }
                                    AlertDialogFragment.AlertDialogBuilder builder = null;
                                    try{
                                        builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                    } catch (AlertDialogFragment.AlertHostException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    builder.setTitle(getTitleText()).setDescription(message)
                                            .setCancelButton(Localization.translate("txt_142"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closing the result dialog pops this fragment
                                                    // whether or not the save reported fields.
                                                    getNavigationController().popCurrentFragment();
                                                }
                                            }).show();
                                }
                            });
                        }
                    });
                } else {
                    submitRegistration(new ApiClient.Callback() {
                        @Override
                        public void onResult(final String result, Object jsonObject, int responseCode) {
                            navigationController.hideWaitOverlay(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogFragment.AlertDialogBuilder builder = null;
                                    // Only a result equal to ok counts as success and records the
                                    // registration event; anything else, including null, shows the
                                    // failure text. Both dialogs pop the fragment when closed.
                                    if (result != null && result.equals("ok")) {
                                        AccountManager.getInstance().sendEvent("Utilisateur","Inscription","",null);
                                        try{
                                            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                        } catch (AlertDialogFragment.AlertHostException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        builder
                                                .setTitle(getTitleText()).setDescription(Localization.translate("txt_138"))
                                                .setCancelButton(Localization.translate("txt_142"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        getNavigationController().popCurrentFragment();
                                                    }
                                                }).show();
                                    } else {
                                        try{
                                            builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
                                        } catch (AlertDialogFragment.AlertHostException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        builder.setTitle(getTitleText()).setDescription(Localization.translate("txt_137"))
                                                .setCancelButton(Localization.translate("txt_142"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        getNavigationController().popCurrentFragment();
                                                    }
                                                }).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Same action as the send button.
     */
    void onNextClicked(){
        attemptSubmit();
    }

    /**
     * Moves Classic registration one page forward.
     */
    void advancePage(){
        // Must run before showLayout, because setupForm replaces the field references with the
        // next page's views.
        saveFormState();
        int currentPage = page;
        page = currentPage + 1;
        // Switches on the page being left: leaving 0 shows credentials, and leaving 1 shows the
        // optional page, reveals the later button and changes the send icon to form_ok.
        switch (currentPage){
            case 0:
                showLayout(R.layout.sign_up_screen_credentials);
                pageControl.setCurrentPage(page);
                break;
            case 1:
                showLayout(R.layout.sign_up_screen_optional);
                pageControl.setCurrentPage(page);
                laterButton.setVisibility(View.VISIBLE);
                ImageView sendImageView = (ImageView)sendButton.findViewById(R.id.sendImageView);
                Drawable okDrawable = ActivityCompat.getDrawable(getActivity(), R.drawable.form_ok);
                sendImageView.setImageDrawable(okDrawable);
                break;
            // page is still incremented here even though no layout changes; attemptSubmit calls
            // this method only from pages 0 and 1.
            default:
                break;
        }
    }

    /**
     * Lets the user pick a logo from the photo library through the navigation controller. The
     * chosen bitmap replaces logoBitmap, which updateProfile sends, and cancelling keeps the
     * previous logo.
     */
    void pickLogo(){

        NavigationController nc = getNavigationController();

        nc.pickImage(NavigationController.ImageSource.PhotoLibrary, new NavigationController.BitmapCallback() {
            @Override
            public void onBitmapPicked(Bitmap bitmap) {
                // logoImageView has to be bound when the picker returns; it is looked up from the
                // page that provided the logo button.
                logoBitmap = bitmap;
                logoImageView.setImageDrawable(new BitmapDrawable(getActivity().getResources(), logoBitmap));
            }

            @Override
            public void onCancelled() {

            }
        });
    }

}
