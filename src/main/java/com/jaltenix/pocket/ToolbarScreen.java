/*
 * Toolbar fragment that inflates five tab buttons and turns each tap into a screen pushed through
 * the navigation controller. onCreateView looks up the buttons, routes every click to
 * onButtonClicked and records each button's title text for updateTitles. onButtonClicked either
 * re-shows the top entry of stack, when the tapped button is the selected one, or asks
 * createFragmentFor for a new screen. Search and account give a fragment back to push at once.
 * Favorites (once account details exist), workplaces and retailers load their data behind a wait
 * overlay, push their screen from the load callback and return null. Every push made here first
 * sets expanded to true.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ProFavorites;
import com.jaltenix.pocket.api.ProductFavorites;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.api.WorksiteManager;

import java.util.ArrayList;
import java.util.List;

public class ToolbarScreen extends BaseFragment {

    /**
     * Only read in this class, by onButtonClicked, where its last entry is the fragment a repeat
     * tap on the selected button returns to; getStack hands out this same list.
     */
    List<BaseFragment> stack = new ArrayList<>();

    /**
     * Title texts read from each button's titleTextView in onCreateView; updateTitles passes them
     * to Localization.translate and writes the results back.
     */
    String searchTitle;
    String favoritesTitle;
    String workplacesTitle;
    String retailersTitle;
    String accountTitle;

    /**
     * At most one button is marked selected at a time; setSelectedButton keeps that rule.
     */
    ToolbarButton selectedButton;
    /**
     * Set to true before every push made from this class; exposed through isExpanded.
     */
    boolean expanded;

    public void setRetailersButton(ToolbarButton retailersButton) {
        this.retailersButton = retailersButton;
    }

    public List<BaseFragment> getStack() {
        return stack;
    }

    /**
     * Clears the mark on the old button before marking the new one, so two buttons are never
     * selected together; passing null just clears the selection.
     */
    public void setSelectedButton(ToolbarButton selectedButton) {
        if(this.selectedButton != null)
            this.selectedButton.setSelected(false);
        this.selectedButton = selectedButton;
        if(this.selectedButton != null)
            this.selectedButton.setSelected(true);
    }

    public ToolbarButton getSelectedButton() {
        return selectedButton;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.toolbar;
    }

    ToolbarButton searchButton;
    ToolbarButton favoritesButton;
    ToolbarButton workplacesButton;
    ToolbarButton retailersButton;
    ToolbarButton accountButton;
    ToolbarButton moreButton;

    public ToolbarButton getFavoritesButton() {
        return favoritesButton;
    }

    public ToolbarButton getMoreButton() {
        return moreButton;
    }

    public ToolbarButton getAccountButton() {
        return accountButton;
    }

    public ToolbarButton getRetailersButton() {
        return retailersButton;
    }

    public ToolbarButton getSearchButton() {
        return searchButton;
    }

    public ToolbarButton getWorkplacesButton() {
        return workplacesButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host adds the returned view to the
        // container itself.
        final View toolbarView = inflater.inflate(getLayoutId(), container, false);

        // Fires after the first layout pass, when the view has its size, reports the view through
        // notifyViewCreated, then removes itself so that later layouts do not report it again.
        toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                notifyViewCreated(toolbarView);
                ViewTreeObserver viewTreeObserver = toolbarView.getViewTreeObserver();
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        });

        // These fields must be set before the click listeners and the title reads below, which use
        // them directly.
        setSearchButton((ToolbarButton) toolbarView.findViewById(R.id.searchButton));
        setFavoritesButton((ToolbarButton) toolbarView.findViewById(R.id.favoritesButton));
        setWorkplacesButton((ToolbarButton) toolbarView.findViewById(R.id.workplacesButton));
        setRetailersButton((ToolbarButton) toolbarView.findViewById(R.id.retailersButton));
        setAccountButton((ToolbarButton) toolbarView.findViewById(R.id.accountButton));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(searchButton);
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(favoritesButton);
            }
        });
        workplacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(workplacesButton);
            }
        });
        retailersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(retailersButton);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(accountButton);
            }
        });
        // The titles are read before applyTranslations runs on the view; updateTitles later
        // translates these stored strings.
        searchTitle = ((SLVTextView)searchButton.findViewById(R.id.titleTextView)).getLocalizedText().toString();
        favoritesTitle = ((SLVTextView)favoritesButton.findViewById(R.id.titleTextView)).getLocalizedText().toString();
        workplacesTitle = ((SLVTextView)workplacesButton.findViewById(R.id.titleTextView)).getLocalizedText().toString();
        retailersTitle = ((SLVTextView)retailersButton.findViewById(R.id.titleTextView)).getLocalizedText().toString();
        accountTitle = ((SLVTextView)accountButton.findViewById(R.id.titleTextView)).getLocalizedText().toString();

        applyTranslations(toolbarView);

        return toolbarView;
    }

    /**
     * Returns the fragment for onButtonClicked to push, or null when the branch pushes its own
     * screen from an async callback or when no button matches. Buttons are matched by identity.
     */
    BaseFragment createFragmentFor(ToolbarButton button) {
        BaseFragment fragment = null;
        NavigationController controller;
        Runnable action;

        if(button == searchButton) {
            fragment = new HomeScreen();
        }
        else if(button == favoritesButton) {
            // Without account details the favorites tab opens sign-up in Repeat mode instead of
            // the list.
            if(HomeScreen.needsAccountDetails()) {
                SignUpFragment.setDefaultMode(SignUpFragment.SignUpMode.Repeat);
                fragment = new SignUpFragment();
            }
            else {
                controller = getNavigationController();
                // A final copy so the lambda and the anonymous callback can capture the
                // controller.
                final NavigationController navigation = controller;
                // showWaitOverlay runs this action. The load callback hides the overlay and builds
                // the screen in the hide callback, so the push happens after the overlay is gone.
                // The success flag is not checked: the list is built from whatever ids are
                // present.
                action = () -> ProductFavorites.getInstance().loadFavorites(new StatusCallback() {
                    @Override
                    public void onResult(boolean success) {
                        navigation.hideWaitOverlay(() -> {
                            List<ResultScreen.Product> products = new ArrayList<>();
                            List<Object> favoriteIds = ProductFavorites.getInstance().getFavoriteIds();
                            if(favoriteIds != null) {
                                // Each id is cast to String; ids "A1" and "B2" give two Product
                                // entries, and null ids give an empty list.
                                for(Object productId : favoriteIds)
                                    products.add(new ResultScreen.Product((String)productId));
                            }
                            ResultScreen resultScreen = new ResultScreen();
                            resultScreen.setResults(new ResultScreen.SearchResults(Localization.translateCase("txt_009", false), products, true));
                            setExpanded(true);
                            navigation.pushFragmentIfIdle(resultScreen);
                            AccountManager.getInstance().sendScreen("Favoris");
                        });
                    }

                    // Only onResult moves navigation on; the detailed callback does nothing.
                    @Override
                    public void onResultDetailed(boolean success, boolean reload) {
                    }
                });
                controller.showWaitOverlay(action);
                // Returning null stops onButtonClicked from pushing; the screen is pushed from the
                // callback above.
                return null;
            }
        }
        else if(button == workplacesButton) {
            controller = getNavigationController();
            final NavigationController navigation = controller;
            // The load only gates the push; the screen receives just its title here and nothing
            // from the load result.
            action = () -> WorksiteManager.getInstance().load(new StatusCallback() {
                @Override
                public void onResult(boolean success) {
                    navigation.hideWaitOverlay(() -> {
                        WorkplacesScreenFragment workplacesScreen = new WorkplacesScreenFragment();
                        workplacesScreen.setData(new WorkplacesScreenFragment.WorkplacesData(Localization.translate("txt_010"), null, null, true));
                        setExpanded(true);
                        navigation.pushFragmentIfIdle(workplacesScreen);
                    });
                }

                @Override
                public void onResultDetailed(boolean success, boolean reload) {
                }
            });
            controller.showWaitOverlay(action);
            return null;
        }
        else if(button == retailersButton) {
            controller = getNavigationController();
            final NavigationController navigation = controller;
            // Same flow as favorites: stored retailer ids become Retailer entries, and null ids
            // give an empty list.
            action = () -> ProFavorites.getInstance().loadFavorites(new StatusCallback() {
                @Override
                public void onResult(boolean success) {
                    navigation.hideWaitOverlay(() -> {
                        List<RetailerListFragment.Retailer> retailers = new ArrayList<>();
                        List<Object> favoriteIds = ProFavorites.getInstance().getFavoriteIds();
                        if(favoriteIds != null) {
                            for(Object retailerId : favoriteIds)
                                retailers.add(new RetailerListFragment.Retailer((String)retailerId));
                        }
                        RetailersFragment retailersScreen = new RetailersFragment();
                        retailersScreen.setRetailerGroup(new RetailerListFragment.RetailerResult(retailers));
                        setExpanded(true);
                        navigation.pushFragmentIfIdle(retailersScreen);
                    });
                }

                @Override
                public void onResultDetailed(boolean success, boolean reload) {
                }
            });
            controller.showWaitOverlay(action);
            return null;
        }
        else if(button == accountButton) {
            fragment = new AccountScreen();
        }
        else if(button == moreButton) {
            fragment = new LoyaltyScreen();
        }
        return fragment;
    }

    /**
     * Tapping the selected button again passes the top of stack to popFragment, unless that
     * fragment is already current; with an empty stack nothing happens. Any other button goes
     * through createFragmentFor, and only a non-null result is pushed here. This method does not
     * change selectedButton.
     */
    void onButtonClicked(ToolbarButton button) {
        NavigationController controller = getNavigationController();
        if(button == selectedButton) {
            BaseFragment fragment;
            if(stack.size() > 0) {
                fragment = stack.get(stack.size() - 1);
                if(controller.getCurrentFragment() != fragment) {
                    controller.popFragment(fragment);
                }
            }
        }
        else {
            BaseFragment fragment = createFragmentFor(button);
            if(fragment != null) {
                setExpanded(true);
                controller.pushFragmentIfIdle(fragment);
            }
        }
    }

    public void setAccountButton(ToolbarButton accountButton) {
        this.accountButton = accountButton;
    }

    public void setSearchButton(ToolbarButton searchButton) {
        this.searchButton = searchButton;
    }

    public void setFavoritesButton(ToolbarButton favoritesButton) {
        this.favoritesButton = favoritesButton;
    }

    public void setWorkplacesButton(ToolbarButton workplacesButton) {
        this.workplacesButton = workplacesButton;
    }

    /**
     * Requires onCreateView to have run, since it uses the button fields and the stored titles.
     */
    public void updateTitles() {
        Localization.getInstance();
        ((SLVTextView)searchButton.findViewById(R.id.titleTextView)).setText(Localization.translate(searchTitle));
        ((SLVTextView)favoritesButton.findViewById(R.id.titleTextView)).setText(Localization.translate(favoritesTitle));
        ((SLVTextView)workplacesButton.findViewById(R.id.titleTextView)).setText(Localization.translate(workplacesTitle));
        ((SLVTextView)retailersButton.findViewById(R.id.titleTextView)).setText(Localization.translate(retailersTitle));
        ((SLVTextView)accountButton.findViewById(R.id.titleTextView)).setText(Localization.translate(accountTitle));
    }
}
