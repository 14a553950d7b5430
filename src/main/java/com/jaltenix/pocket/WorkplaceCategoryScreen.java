/*
 * Fragment that lays out one image-and-label button for each Section in a two-column grid and, on
 * a tap, loads that section's data from ApiClient behind a wait overlay. A normal section's
 * subsections become a WorkplaceTypeScreen list, and each list item then loads its products into a
 * ResultScreen. The "nouveautes" key takes its own route, which adds a first item that lists all
 * new products. A button maps back to its Section through buttonsByKey and the section key. Each
 * fetch hides the overlay before it either pushes the next screen or, when the value is null,
 * shows an alert.
 */
package com.jaltenix.pocket;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkplaceCategoryScreen extends BaseFragment {

    /**
     * setSections must be called before the view is created; onCreateView iterates this list. A
     * screen the system restores without it creates no view.
     */
    List<Section> sections;

    @Override
    protected int getLayoutId() {
        return R.layout.type_screen;
    }

    /**
     * The contentView the grid buttons are added to, set in onCreateView.
     */
    RelativeLayout container;

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    /**
     * Runs inside the overlay that onSectionClicked shows; the callback hides it. The list starts
     * with an item for all new products, followed by one item for each new-arrivals subsection.
     */
    void openNewArrivals(SLVButton button, Section section) {
        NavigationController controller = getNavigationController();
        ApiClient.getInstance().getNewFamilies(new ApiClient.Callback() {
            @Override
            public void onResult(String result, Object value, int httpCode) {
                controller.hideWaitOverlay(() -> {
                    if(value != null) {
                        // The value is cast to a list of maps and turned into Sections by
                        // parseSections.
                        List<Section> sections = Section.parseSections((List<Object>)value);
                        List<WorkplaceTypeScreen.SectionItem> items = new ArrayList<>();
                        items.add(new WorkplaceTypeScreen.SectionItem(Localization.translate("txt_318"), new WorkplaceTypeScreen.SectionItem.ItemClickListener() {
                            @Override
                            public void onClick(WorkplaceTypeScreen.SectionItem item) {
                                openNewProducts();
                            }
                        }));
                        for(Section subsection : sections) {
                            items.add(new WorkplaceTypeScreen.SectionItem(subsection.getLabel().toUpperCase(), new WorkplaceTypeScreen.SectionItem.ItemClickListener() {
                                @Override
                                public void onClick(WorkplaceTypeScreen.SectionItem item) {
                                    openNewArrivalsSubsection(section, subsection);
                                }
                            }));
                        }
                        WorkplaceTypeScreen sectionScreen = new WorkplaceTypeScreen();
                        sectionScreen.setSection(new WorkplaceTypeScreen.SectionGroup(section.getLabel().toUpperCase(), items));
                        controller.pushFragmentIfIdle(sectionScreen);
                    }
                    else {
                        // If no alert host can be built, the error is printed and nothing is
                        // shown; the overlay is already hidden at this point.
                        AlertDialogFragment.AlertDialogBuilder builder = null;
                        try {
                            builder = new AlertDialogFragment.AlertDialogBuilder(getNavigationController());
                        } catch (AlertDialogFragment.AlertHostException e) {
                            e.printStackTrace();
                            return;
                        }
                        builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_105"))
                                .setCancelButton(Localization.translate("txt_142"), null)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Starts its own overlay because it is called from a list item after the earlier overlay has
     * been hidden. The title joins the two labels, so "Tools" and "Saws" give "TOOLS / SAWS".
     */
    void openNewArrivalsSubsection(Section category, Section subsection) {
        NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().getFamilyNewProducts(subsection.getKey(), new ApiClient.Callback() {
                    @Override
                    public void onResult(String result, Object value, int httpCode) {
                        controller.hideWaitOverlay(() -> {
                            if(value != null) {
                                List<ResultScreen.Product> products = new ArrayList<>();
                                List<String> productRefs = (List<String>)value;
                                for(String ref : productRefs)
                                    products.add(new ResultScreen.Product(ref));
                                ResultScreen resultScreen = new ResultScreen();
                                resultScreen.setResults(new ResultScreen.SearchResults((category.getLabel() + " / " + subsection.getLabel()).toUpperCase(), products, false));
                                controller.pushFragmentIfIdle(resultScreen);
                            }
                            else {
                                AlertDialogFragment.AlertDialogBuilder builder = null;
                                try {
                                    builder = new AlertDialogFragment.AlertDialogBuilder(getNavigationController());
                                } catch (AlertDialogFragment.AlertHostException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_105"))
                                        .setCancelButton(Localization.translate("txt_142"), null)
                                        .show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Maps each section key to its grid button, filled by registerButton in onCreateView; keyOf
     * searches it in reverse. If a key is repeated, the later button replaces the earlier one.
     */
    Map<String, SLVButton> buttonsByKey;

    /**
     * Creates the map on first use.
     */
    void registerButton(String key, SLVButton button) {
        if(buttonsByKey == null)
            buttonsByKey = new HashMap<>();
        buttonsByKey.put(key, button);
    }

    /**
     * Linear reverse lookup by identity; returns null for a button that is not in the map.
     */
    String keyOf(SLVButton button) {
        for(String key : buttonsByKey.keySet()) {
            if(buttonsByKey.get(key) == button)
                return key;
        }
        return null;
    }

    /**
     * Returns the first section with an equal key, or null when none matches.
     */
    Section findSection(String key) {
        for(Section section : sections) {
            if(section.getKey().equals(key))
                return section;
        }
        return null;
    }

    /**
     * Loads all new products behind its own overlay and shows them under the translated title; it
     * is reached from the first item of the new-arrivals list.
     */
    void openNewProducts() {
        NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().getNewProducts(new ApiClient.Callback() {
                    @Override
                    public void onResult(String result, Object value, int httpCode) {
                        controller.hideWaitOverlay(() -> {
                            if(value != null) {
                                List<ResultScreen.Product> products = new ArrayList<>();
                                List<String> productRefs = (List<String>)value;
                                for(String ref : productRefs)
                                    products.add(new ResultScreen.Product(ref));
                                ResultScreen resultScreen = new ResultScreen();
                                resultScreen.setResults(new ResultScreen.SearchResults(Localization.translate("txt_318"), products, false));
                                controller.pushFragmentIfIdle(resultScreen);
                            }
                            else {
                                AlertDialogFragment.AlertDialogBuilder builder = null;
                                try {
                                    builder = new AlertDialogFragment.AlertDialogBuilder(getNavigationController());
                                } catch (AlertDialogFragment.AlertHostException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_105"))
                                        .setCancelButton(Localization.translate("txt_142"), null)
                                        .show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Resolves the tapped button to its Section through keyOf and findSection, then starts the
     * overlay; the runnable picks the route, and the route's callback hides the overlay again.
     */
    void onSectionClicked(SLVButton button) {
        Section section = findSection(keyOf(button));
        NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                if(section.getKey().equals("nouveautes"))
                    openNewArrivals(button, section);
                else
                    openSection(button, section);
            }
        });
    }

    /**
     * Runs inside the overlay from onSectionClicked. The family's subsections become list items,
     * and each item opens openSubsection with this section as its category.
     */
    void openSection(SLVButton button, Section section) {
        NavigationController controller = getNavigationController();
        ApiClient.getInstance().getFamily(section.getKey(), new ApiClient.Callback() {
            @Override
            public void onResult(String result, Object value, int httpCode) {
                controller.hideWaitOverlay(() -> {
                    if(value != null) {
                        List<Section> sections = Section.parseSections((List<Object>)value);
                        List<WorkplaceTypeScreen.SectionItem> items = new ArrayList<>();
                        for(Section subsection : sections) {
                            items.add(new WorkplaceTypeScreen.SectionItem(subsection.getLabel().toUpperCase(), new WorkplaceTypeScreen.SectionItem.ItemClickListener() {
                                @Override
                                public void onClick(WorkplaceTypeScreen.SectionItem item) {
                                    openSubsection(section, subsection);
                                }
                            }));
                        }
                        WorkplaceTypeScreen sectionScreen = new WorkplaceTypeScreen();
                        sectionScreen.setSection(new WorkplaceTypeScreen.SectionGroup(section.getLabel().toUpperCase(), items));
                        controller.pushFragmentIfIdle(sectionScreen);
                    }
                    else {
                        AlertDialogFragment.AlertDialogBuilder builder = null;
                        try {
                            builder = new AlertDialogFragment.AlertDialogBuilder(getNavigationController());
                        } catch (AlertDialogFragment.AlertHostException e) {
                            e.printStackTrace();
                            return;
                        }
                        builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_105"))
                                .setCancelButton(Localization.translate("txt_142"), null)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Same flow as openNewArrivalsSubsection, using the family's full product list; the title is
     * built the same way from both labels.
     */
    void openSubsection(Section category, Section subsection) {
        NavigationController controller = getNavigationController();
        controller.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().getFamilyProducts(subsection.getKey(), new ApiClient.Callback() {
                    @Override
                    public void onResult(String result, Object value, int httpCode) {
                        controller.hideWaitOverlay(() -> {
                            if(value != null) {
                                List<ResultScreen.Product> products = new ArrayList<>();
                                List<String> productRefs = (List<String>)value;
                                for(String ref : productRefs)
                                    products.add(new ResultScreen.Product(ref));
                                ResultScreen resultScreen = new ResultScreen();
                                resultScreen.setResults(new ResultScreen.SearchResults((category.getLabel() + " / " + subsection.getLabel()).toUpperCase(), products, false));
                                controller.pushFragmentIfIdle(resultScreen);
                            }
                            else {
                                AlertDialogFragment.AlertDialogBuilder builder = null;
                                try {
                                    builder = new AlertDialogFragment.AlertDialogBuilder(getNavigationController());
                                } catch (AlertDialogFragment.AlertHostException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_105"))
                                        .setCancelButton(Localization.translate("txt_142"), null)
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
        // Without sections set, no view is created.
        if(sections == null) return null;
        AccountManager.getInstance().sendScreen("Rechercher par type");

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setContainer((RelativeLayout) rootView.findViewById(R.id.contentView));

        // The width in dp is the parent's pixel width divided by density: 1080 px at density 3
        // gives 360 dp. It comes from the container parameter, which hides the field of the same
        // name.
        DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
        float width = container.getWidth() / display.density;

        // The next button's position in dp: x starts at the 20 dp left margin and y starts at 86.
        Point padding = new Point(20, 86);
        // Two columns with 20 dp at the left, between and at the right: (360 − 60) / 2 = 150 dp
        // wide, each 115 dp high.
        Point dimensions = new Point((int)((width - 60)/2), 115);

        int counter = 0;
        for(Section section : sections) {
            SLVButton button = (SLVButton) getActivity().getLayoutInflater().inflate(R.layout.type_button, null);
            // Sizes and margins are kept in dp and converted to pixels for each button.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensions.x, display),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensions.y, display));
            layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding.x, display);
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding.y, display);
            button.setLayoutParams(layoutParams);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSectionClicked(button);
                }
            });
            // two buttons per row: after every second one, wrap to the next row
            if(counter++%2 > 0) {
                // The margins above use the position before this update. With 150 dp buttons, the
                // first button sits at (20, 86) and moves x to 190. The second sits at (190, 86),
                // resets x to 20 and moves y to 86 + 135 = 221 for the next row.
                padding.x = 20;
                padding.y += dimensions.y + 20;
            }
            else
                padding.x += dimensions.x + 20;
            // Registered under the section key so a click can find its Section again.
            registerButton(section.getKey(), button);
            ((TextView)button.findViewById(R.id.titleTextView)).setText(section.getLabel().toUpperCase());

            // A ready drawable is used first; otherwise the image is downloaded from its URL. With
            // neither, the button keeps the layout's image.
            if(section.getImage() != null) {
                ((ImageView)button.findViewById(R.id.imageView)).setImageDrawable(section.getImage());
            } else if(section.getImageUrl() != null) {
                // Runs on the thread pool executor, so the image downloads for different buttons
                // can run at the same time instead of one after another.
                new AsyncTask<URL, Void, Drawable>() {
                    protected Drawable downloadImage(URL... url) {
                        URL imageUrl = url[0];
                        Drawable image = null;
                        // The button's resources: once the user has left the screen, getActivity
                        // gives null.
                        try (BufferedInputStream in = new BufferedInputStream(imageUrl.openStream())) {
                            // On an IOException, null is returned, and onPostExecute then sets a
                            // null drawable on the ImageView.
                            image = new BitmapDrawable(button.getResources(), BitmapFactory.decodeStream(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return image;
                    }

                    protected void showImage(Drawable drawable) {
                        ((ImageView)button.findViewById(R.id.imageView)).setImageDrawable(drawable);
                    }

                    @Override
                    protected Drawable doInBackground(URL... url) {
                        return downloadImage(url);
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        // onPostExecute runs on the main thread, so the ImageView can be updated
                        // here.
                        showImage(drawable);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, section.getImageUrl());
            }

            // this.container is the field, the contentView; the container parameter hides it
            // inside this method.
            this.container.addView(button);
        }
        return rootView;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * One grid entry: a key used for API calls and lookups, a label, and an image given either as
     * a ready drawable or as a URL to download.
     */
    public static class Section {

        String key;
        String label;
        URL imageUrl;
        Drawable image;

        public Section(String key, String label, URL imageUrl, Drawable image) {
            setKey(key);
            setLabel(label);
            setImageUrl(imageUrl);
            setImage(image);
        }

        /**
         * Each map gives its key from "noMenu", its label from "libelle" and its image URL from
         * ApiClient.getBaseUrl() plus the "image" value. A malformed URL leaves the URL null and
         * still adds the section. The drawable is always null, so onCreateView downloads the
         * image.
         */
        public static List<Section> parseSections(List<Object> sections) {
            List<Section> list = new ArrayList<>();

            for(Map section : (List<Map>)(List)sections) {
                URL url = null;
                try {
                    url = new URL(ApiClient.getBaseUrl() + (String)section.get("image"));
                } catch(MalformedURLException ex) {
                    ex.printStackTrace();
                }
                list.add(new Section((String)section.get("noMenu"), (String)section.get("libelle"), url, null));
            }
            return list;
        }

        public String getKey() {
            return key;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setImageUrl(URL imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public URL getImageUrl() {
            return imageUrl;
        }

        public Drawable getImage() {
            return image;
        }
    }
}
