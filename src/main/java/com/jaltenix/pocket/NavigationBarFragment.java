/*
 * Drives the top navigation bar: a back button, a contact button, a loyalty button with a points
 * label, a logo and, in the multi-language layout, a language toggle. The three fade methods hide
 * or show a button with a 250 ms alpha animation and raise a busy flag while it runs. The matching
 * click handlers read that flag and ignore taps until the fade ends. The language toggle rebuilds
 * the fragment stack, and the loyalty button stores a flag in the "navigationbar" preferences,
 * which isLoyaltyEnabled reads back.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

import java.util.Stack;

public class NavigationBarFragment extends BaseFragment {
    SLVButton languageButton;
    SLVButton backButton;
    SLVButton contactButton;
    SLVButton loyaltyButton;
    TextView loyaltyTextView;

    /**
     * Each flag is true only while the corresponding fade animation runs: animating for the back
     * button, contactOpen for the contact button, loyaltyOpen for the loyalty button.
     */
    boolean loyaltyOpen;
    boolean contactOpen;

    boolean animating;

    /**
     * Reads the flag stored by enableLoyalty; it is false until enableLoyalty has run once on this
     * installation's preferences.
     */
    public static boolean isLoyaltyEnabled() {
        return NavigationController.getInstance().getSharedPreferences("navigationbar", Context.MODE_PRIVATE).getBoolean("loyalty", false);
    }

    public void setLoyaltyTextView(TextView loyaltyTextView) {
        this.loyaltyTextView = loyaltyTextView;
    }

    public void setLanguageButton(SLVButton languageButton) {
        this.languageButton = languageButton;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * When animated is false, visibility is set at once and the busy flag is not touched. When
     * animated is true and the button already has the requested state, the method returns without
     * animating, so the flag stays false.
     */
    public void animateBackButtonHidden(final boolean hidden, boolean animated) {
        if(!animated) {
            setBackButtonHidden(hidden);
        } else {
            if(isBackButtonHidden() == hidden) {
                return;
            }
            setAnimating(true);
            // Hiding fades alpha from 1 to 0; showing fades it from 0 to 1.
            Animation animation = new AlphaAnimation(hidden?1.0f:0.0f, hidden?0.0f:1.0f);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The button is made visible at the start so a fade-in is seen; a fade-out
                    // starts from visible as well.
                    backButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After a fade-out the button is set invisible and its alpha is set back to 1.
                    // After a fade-in it simply stays visible.
                    if(hidden) {
                        backButton.setVisibility(View.INVISIBLE);
                        backButton.setAlpha(1.0f);
                    }
                    // Clearing the flag here re-enables onBackClicked.
                    setAnimating(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            backButton.startAnimation(animation);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public TextView getPointsTextView() {
        return loyaltyTextView;
    }

    public void setBackButton(SLVButton backButton) {
        this.backButton = backButton;
    }

    public void setBackButtonHidden(boolean backButtonHidden) {
        backButton.setVisibility(backButtonHidden ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isBackButtonHidden() {
        // Only INVISIBLE counts as hidden; a GONE button is reported as shown.
        return backButton.getVisibility() == View.INVISIBLE;
    }

    /**
     * Same pattern as animateBackButtonHidden, except that contactOpen serves as the busy flag,
     * which makes openContactScreen ignore taps during the fade.
     */
    public void animateContactButtonHidden(final boolean hidden, boolean animated) {
        if(!animated) {
            setContactButtonHidden(hidden);
        } else {
            if(isContactButtonHidden() == hidden) {
                return;
            }
            setContactOpen(true);
            Animation animation = new AlphaAnimation(hidden?1.0f:0.0f, hidden?0.0f:1.0f);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    contactButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(hidden) {
                        contactButton.setVisibility(View.INVISIBLE);
                        contactButton.setAlpha(1.0f);
                    }
                    setContactOpen(false);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contactButton.startAnimation(animation);
        }
    }

    public void setContactButton(SLVButton contactButton) {
        this.contactButton = contactButton;
    }

    public void setContactButtonHidden(boolean contactButtonHidden) {
        contactButton.setVisibility(contactButtonHidden ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isContactButtonHidden() {
        return contactButton.getVisibility() == View.INVISIBLE;
    }

    public void setContactOpen(boolean contactOpen) {
        this.contactOpen = contactOpen;
    }

    public boolean isContactOpen() {
        return contactOpen;
    }

    /**
     * Same pattern again, with loyaltyOpen as the busy flag, which makes enableLoyalty ignore taps
     * during the fade.
     */
    public void animateLoyaltyButtonHidden(final boolean hidden, boolean animated) {
        if(!animated) {
            setLoyaltyButtonHidden(hidden);
        } else {
            if(isLoyaltyButtonHidden() == hidden) {
                return;
            }
            setLoyaltyOpen(true);
            Animation animation = new AlphaAnimation(hidden?1.0f:0.0f, hidden?0.0f:1.0f);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    loyaltyButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(hidden) {
                        loyaltyButton.setVisibility(View.INVISIBLE);
                        loyaltyButton.setAlpha(1.0f);
                    }
                    setLoyaltyOpen(false);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loyaltyButton.startAnimation(animation);
        }
    }

    public void setLoyaltyButton(SLVButton loyaltyButton) {
        this.loyaltyButton = loyaltyButton;
    }

    public void setLoyaltyButtonHidden(boolean loyaltyButtonHidden) {
        loyaltyButton.setVisibility(loyaltyButtonHidden ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isLoyaltyButtonHidden() {
        return loyaltyButton.getVisibility() == View.INVISIBLE;
    }

    public void setLoyaltyOpen(boolean loyaltyOpen) {
        this.loyaltyOpen = loyaltyOpen;
    }

    public boolean isLoyaltyOpen() {
        return loyaltyOpen;
    }

    @Override
    protected int getLayoutId() {
        // The multi-language layout is the one that may contain the language button; with the
        // other layout that lookup returns null, which is why it is null-checked below.
        return Localization.isMultiLanguage() ? R.layout.navigationbar_be : R.layout.navigationbar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setLanguageButton((SLVButton)view.findViewById(R.id.languageButton));
        setBackButton((SLVButton)view.findViewById(R.id.backButton));
        setContactButton((SLVButton) view.findViewById(R.id.contactButton));
        setLoyaltyButton((SLVButton)view.findViewById(R.id.loyaltyButton));
        setLoyaltyTextView((TextView)view.findViewById(R.id.loyaltyTextView));
        // Posted to the view's queue so the width is read once the button has been laid out; read
        // earlier, it would be 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Cap the loyalty button at 68dp once it has been laid out
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                // Example: a width of 240 px at density 3 is 80 dp, which is over 68, so the width
                // becomes 68 × 3 = 204 px.
                float dp = loyaltyButton.getWidth() / metrics.density;
                if(dp > 68.0f) {
                    int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, metrics);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)loyaltyButton.getLayoutParams();
                    layoutParams.width = width;
                    // Removing RIGHT_OF stops the button from being positioned beside its anchor,
                    // so the fixed width takes effect alone.
                    layoutParams.removeRule(RelativeLayout.RIGHT_OF);
                    loyaltyButton.setLayoutParams(layoutParams);
                }
            }
        });
        // The logo is optional in the layouts; when it is absent, there is no tap-to-home.
        View logoImageView = view.findViewById(R.id.logoImageView);
        if(logoImageView != null) {
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToHomeScreen();
                }
            });
        }
        if(languageButton != null) {
            languageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchLanguage();
                }
            });
            // Any language other than "nl" shows the French flag.
            int imageId = Localization.getInstance().getLanguage().equals("nl") ? R.drawable.nl : R.drawable.fr;
            ImageView image = (ImageView) languageButton.findViewById(R.id.imageView);
            Drawable drawable = ContextCompat.getDrawable(getNavigationController(), imageId);
            image.setImageDrawable(drawable);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactScreen();
            }
        });
        loyaltyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableLoyalty();

            }
        });
        return view;
    }

    /**
     * Toggles between the two languages: "fr" becomes "nl", and any other value, including "nl",
     * becomes "fr". The flag image is updated to match. The stack is then rebuilt so that screens
     * are recreated in the new language.
     */
    void switchLanguage() {
        String language = "fr";
        int imageId = R.drawable.fr;
        if(Localization.getInstance().getLanguage().equals("fr")) {
            language = "nl";
            imageId = R.drawable.nl;
        }
        Localization.getInstance().setLanguage(language);
        ImageView image = (ImageView)languageButton.findViewById(R.id.imageView);
        Drawable drawable = ContextCompat.getDrawable(getNavigationController(), imageId);
        image.setImageDrawable(drawable);
        // The new stack keeps only the bottom fragment with a new LoginScreen on top; firstElement
        // throws if the current stack is empty.
        Stack<BaseFragment> fragments = new Stack<BaseFragment>();
        fragments.push(getNavigationController().getFragmentStack().firstElement());
        fragments.push(new LoginScreen());
        getNavigationController().replaceFragmentStack(fragments);
        // Toolbar titles are refreshed after the stack replacement so they use the new language.
        getNavigationController().getToolbarController().updateTitles();
    }

    /**
     * Scans the stack from bottom to top and uses the first HomeScreen found. Nothing happens if
     * there is none or if it is already the current fragment.
     */
    void returnToHomeScreen() {
        HomeScreen home = null;
        for(BaseFragment fragment : getNavigationController().getFragmentStack()) {
            if(fragment instanceof HomeScreen) {
                home = (HomeScreen)fragment;
                break;
            }
        }
        if( (home != null) && (getNavigationController().getCurrentFragment() != home) ){
            getNavigationController().popFragment(home);
        }
    }

    /**
     * Taps are ignored while the back button is fading in or out.
     */
    void onBackClicked() {
        if(isAnimating()) {
            return;
        }
        getNavigationController().popCurrentFragment();
    }

    void openContactScreen() {
        if(isContactOpen()) {
            return;
        }
        getNavigationController().pushFragmentIfIdle(new ContactScreen());
    }

    /**
     * Ignored while the loyalty button is fading. Otherwise it simulates a tap on the toolbar's
     * more button, then stores the loyalty flag.
     */
    void enableLoyalty() {
        if(isLoyaltyOpen()) {
            return;
        }
        ToolbarScreen toolbarController = getNavigationController().getToolbarController();
        toolbarController.onButtonClicked(toolbarController.getMoreButton());
        // commit writes the preference synchronously, so isLoyaltyEnabled returns true right after
        // this call.
        getNavigationController().getSharedPreferences("navigationbar", Context.MODE_PRIVATE).edit().putBoolean("loyalty", true).commit();
    }
}
