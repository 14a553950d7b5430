/*
 * Shows a titled list of products, either search results or the user's favorites, and opens a
 * pager of product records when a row is tapped. Each row asks its Product for details through
 * fetchDetails, which sends five requests and calls back once all of them have answered, then asks
 * for the image through loadImage. The row id, set to its position, lets late callbacks tell
 * whether a recycled row still shows the same product. The favorite and stock icons are built once
 * and cached in static fields shared by every instance. In favorites mode the list is synced with
 * the current favorite ids before display, and tapping a star removes the product after
 * confirmation.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.ProductFavorites;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists search results or favorites. results must be set through setResults before onCreateView,
 * since getNavigationMode and onCreateView both read it.
 */
public class ResultScreen extends BaseFragment {
    /**
     * Loaded on first use and then kept in static fields, so every screen reuses the same two
     * drawables.
     */
    static Drawable favoriteOnIcon, favoriteOffIcon;
    /**
     * Stock icons keyed by bar count (0, 4, 6 or 9), each drawn once by stockIcon.
     */
    static Map<Integer, Drawable> ratingIcons;

    /**
     * Read by getNavigationMode and onCreateView; in favorites mode onCreateView edits its product
     * list in place.
     */
    SearchResults results;
    TextView titleView;
    ListView listView;

    static Drawable loadFavoriteOn(Context context) {
        if (favoriteOnIcon == null)
            favoriteOnIcon = ContextCompat.getDrawable(context, R.drawable.favorite_on);

        return favoriteOnIcon;
    }

    /**
     * Maps the stock string to a bar count and returns the cached icon for that count, drawing it
     * on first request. Example: "25" is above 10 but not above 50, so level 6; "0", negative
     * numbers and non-numeric text give level 0, the red cross.
     */
    static Drawable stockIcon(Context context, String stock) {
        if (ratingIcons == null)
            ratingIcons = new HashMap<>();

        int level = 0;

        try {
            int value = Integer.parseInt(stock);
            if (value > 50)
                level = 9;
            else if (value > 10)
                level = 6;
            else if (value > 0)
                level = 4;
        }
        catch (NumberFormatException e) {
            // An unparseable value is logged and leaves level at 0.
            e.printStackTrace();
        }

        Drawable icon = ratingIcons.get(level);
        if (icon != null)
            return icon;

        // The bitmap is 19 by 23 dp converted to pixels, and scaling the canvas by density lets
        // all drawing below use dp coordinates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, metrics),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, metrics),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(metrics.density, metrics.density);

        // dessin du socle
        Paint socle = new Paint();
        socle.setFlags(Paint.ANTI_ALIAS_FLAG);
        socle.setColor(Color.BLACK);
        socle.setStyle(Paint.Style.FILL);
        // Base line along the bottom 2 dp, drawn at every level.
        canvas.drawRect(0, 21, 19, 23, socle);

        // stock disponible
        if (level > 0) {
            Paint barre = new Paint();
            barre.setFlags(Paint.ANTI_ALIAS_FLAG);
            barre.setColor(Color.parseColor("#AEC500"));
            barre.setStyle(Paint.Style.FILL);

            // Bars are drawn in this order, so a level fills from the bottom right: level 4 draws
            // the three bottom squares and the middle right one, level 6 adds the middle centre
            // and top right, and level 9 fills the whole 3 by 3 grid.
            Rect[] barres = new Rect[] {
                new Rect(14, 14, 19, 19),
                new Rect(7, 14, 12, 19),
                new Rect(0, 14, 5, 19),
                new Rect(14, 7, 19, 12),
                new Rect(7, 7, 12, 12),
                new Rect(14, 0, 19, 5),
                new Rect(0, 7, 5, 12),
                new Rect(7, 0, 12, 5),
                new Rect(0, 0, 5, 5)
            };

            for (int i = 0; i < level; i++)
                canvas.drawRect(barres[i], barre);
        }
        else {
            Paint croix = new Paint();
            croix.setFlags(Paint.ANTI_ALIAS_FLAG);
            croix.setColor(Color.parseColor("#B60004"));
            croix.setStrokeWidth(2f);
            croix.setStrokeCap(Paint.Cap.SQUARE);
            croix.setStyle(Paint.Style.STROKE);

            // Two crossing diagonals, between x 5 and 14 and y 11 and 19, drawn when nothing is in
            // stock.
            Path path = new Path();
            path.moveTo(5f, 11f); path.lineTo(14, 19f);
            path.moveTo(14, 11f); path.lineTo(5, 19f);
            canvas.drawPath(path, croix);
        }

        icon = new BitmapDrawable(context.getResources(), bitmap);
        ratingIcons.put(level, icon);

        return icon;
    }

    static Drawable loadFavoriteOff(Context context) {
        if (favoriteOffIcon == null)
            favoriteOffIcon = ContextCompat.getDrawable(context, R.drawable.favorite_off);

        return favoriteOffIcon;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setResults(SearchResults results) {
        this.results = results;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.result_screen;
    }

    /**
     * Favorites lists light the Favorites toolbar item; other results keep the base mode.
     */
    @Override
    public NavigationController.ToolbarItem getNavigationMode() {
        if (results.isFavorites())
            return NavigationController.ToolbarItem.Favorites;

        return super.getNavigationMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (results.isFavorites())
            AccountManager.getInstance().sendScreen("Résultat de recherche : " + results.getQuery().toLowerCase());

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setTitleView((TextView) view.findViewById(R.id.titleView));
        setListView((ListView) view.findViewById(R.id.listView));

        // si la recherche est des favoris, la liste a pu changer depuis
        if (results.isFavorites()) {
            // on récupère les ID des favoris actuels
            List<Object> newList = ProductFavorites.getInstance().getFavoriteIds();

            // A null id list leaves the stored products as they were.
            if (newList != null) {
                // délister si nécessaire
                List<Product> outSet = new ArrayList<>();
                // First pass drops products whose reference is no longer among the ids, comparing
                // by equals against the reference string.
                for (Product product : results.getProducts())
                    if (!newList.contains(product.getReference()))
                        outSet.add(product);
                if (outSet.size() > 0)
                    results.getProducts().removeAll(outSet);

                // lister si nécessaire
                List<Product> inSet = new ArrayList<>();
                // Second pass appends a bare Product for each id not already listed; found stays
                // true while no listed product has that reference. Example: products A and B with
                // favorites B and C become B and C, where C is new and not yet fetched.
                for (Object entry : newList) {
                    boolean found = true;
                    for (Product product : results.getProducts())
                        if (product.getReference().equals(entry))
                            found = false;

                    if (found)
                        inSet.add(new Product((String) entry));
                }
                if (inSet.size() > 0)
                    results.getProducts().addAll(inSet);
            }
        }

        titleView.setText(results.getQuery());
        // The adapter is given the results' product list, and rows fetch their details as they
        // come into view.
        listView.setAdapter(new ResultAdapter(getActivity(), 0, results.getProducts()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final NavigationController navigation = getNavigationController();

                // The tapped product is fetched behind the wait overlay, and the overlay is hidden
                // before the records screen is pushed.
                navigation.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        // le produit choisi est chargé avant l'ouverture des fiches
                        final Product product = results.getProducts().get(position);
                        // This record is reused in the pager so the tapped page already has its
                        // data; the other records fetch theirs when their pages are created.
                        final ProductLoader.ProductRecord record = new ProductLoader.ProductRecord(product);

                        record.fetchData(new Runnable() {
                            @Override
                            public void run() {
                                navigation.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecordsScreen recordsScreen = new RecordsScreen();

                                        List<ProductLoader.ProductRecord> records = new ArrayList<>();
                                        for (Product other : results.getProducts()) {
                                            // Identity comparison picks out the tapped product, so
                                            // products that are equal by value still get their own
                                            // records.
                                            if (other == product)
                                                records.add(record);
                                            else
                                                records.add(new ProductLoader.ProductRecord(other));
                                        }

                                        // position indexes both the product list and the new
                                        // records list, so the pager opens on the tapped product.
                                        recordsScreen.setState(new RecordsScreen.RecordsState(records, position));
                                        navigation.pushFragmentIfIdle(recordsScreen);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        return view;
    }

    /**
     * Holds what the screen displays: the title text, the product list, which favorites mode
     * edits, and whether the list comes from favorites.
     */
    public static class SearchResults {
        String query;

        List<Product> products;
        boolean favorites;

        public SearchResults(String query, List<Product> products, boolean favorites) {
            setQuery(query);
            setProducts(products);
            setFavorites(favorites);
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public void setProducts(List<Product> products) {
            this.products = products;
        }

        public void setFavorites(boolean favorites) {
            this.favorites = favorites;
        }

        public List<Product> getProducts() {
            return products;
        }

        public boolean isFavorites() {
            return favorites;
        }
    }

    /**
     * Data for one result row, filled by fetchDetails from five separate responses; ready turns
     * true only when completeIfReady finds them all.
     */
    public static class Product {
        String reference;

        boolean ready;

        String title;
        String summary;
        String price;

        /**
         * A Boolean so that null means the favorite check has not answered yet; completeIfReady
         * and onFavoriteClicked both test for it.
         */
        Boolean favorite;
        String stock;

        URL imageUrl;
        // Set once the photo lookup has answered, with or without a usable URL
        boolean photoAnswered;
        Drawable productImage;

        List<String[]> details;
        /**
         * Non-null from the start of a download until its callbacks are drained on the UI thread;
         * loadImage queues callbacks here instead of starting a second thread.
         */
        List<Runnable> pendingCallbacks;

        /**
         * Starts with only the reference; every other field arrives through fetchDetails.
         */
        public Product(String reference) {
            setReady(false);
            setReference(reference);
        }

        /**
         * Downloads the image once, on a background thread. Calls made while a download runs are
         * queued, and every queued callback is posted to the UI thread when the download ends,
         * even if it failed. After a failure productImage stays null, and the next call starts a
         * new download. Without an image URL the callback runs at once.
         */
        public void loadImage(final Activity activity, Runnable callback) {
            if (productImage != null || imageUrl == null) {
                if (callback != null)
                    callback.run();
                return;
            }

            if (pendingCallbacks != null) {
                pendingCallbacks.add(callback);
                return;
            }

            pendingCallbacks = new ArrayList<>();
            pendingCallbacks.add(callback);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedInputStream in = new BufferedInputStream(imageUrl.openStream());
                        productImage = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(in));
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The list is shared with the UI thread that fills it, so it is drained there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This already runs on the UI thread, where runOnUiThread runs each
                            // callback at once, in queue order.
                            for (Runnable runnable : pendingCallbacks)
                                activity.runOnUiThread(runnable);
                            pendingCallbacks = null;
                        }
                    });
                }
            }).start();
        }

        public void setFavorite(Boolean favorite) {
            this.favorite = favorite;
        }

        /**
         * Called by each of the five responses in fetchDetails. The callback runs only on the call
         * that finds all six answered. price is not required. When the photo response carries no
         * data, imageUrl stays null and the product has no image.
         */
        void completeIfReady(Runnable callback) {
            if (title == null)
                return;

            if (summary == null)
                return;

            if (!photoAnswered)
                return;

            if (details == null)
                return;

            if (stock == null)
                return;

            if (favorite == null)
                return;

            setReady(true);

            if (callback != null)
                callback.run();
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public void setImageUrl(URL imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setDetails(List<String[]> details) {
            this.details = details;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return ready;
        }

        public String getReference() {
            return reference;
        }

        /**
         * Returns at once for a ready product; otherwise it sends all five requests without
         * waiting, so answers can arrive in any order and each calls completeIfReady. A call made
         * before the first batch completes sends a new batch.
         */
        public void fetchDetails(final Runnable callback) {
            if (isReady()) {
                if (callback != null)
                    callback.run();
                return;
            }

            /*
            titre
             */
            ApiClient.getInstance().getProduct(reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int code) {
                    // Both fields are reset to "" before parsing, so a null result still counts as
                    // answered in completeIfReady.
                    setTitle("");
                    setSummary("");

                    // séparation du titre (en majuscules) et du résumé
                    if (result != null) {
                        // Leading words written entirely in capitals form the title; the first
                        // word that is not starts the summary, and every later word goes to the
                        // summary whatever its case. Example: "DRILL XT-200 Cordless drill with
                        // case" gives title "DRILL XT-200" and summary "Cordless drill with case".
                        // Words without letters, such as digits, count as capitals.
                        String[] segments = result.split(" ");
                        for (String segment : segments) {
                            if (summary.equals("")) {
                                if (segment.equals(segment.toUpperCase())) {
                                    if (title.equals(""))
                                        title = segment;
                                    else
                                        title += " " + segment;
                                }
                                else
                                    summary = segment;
                            }
                            else
                                summary += " " + segment;
                        }
                    }

                    completeIfReady(callback);
                }
            });

            /*
            prix en plus des caractéristiques
             */
            ApiClient.getInstance().getProductSpecs(reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int code) {
                    // Reset first so that a response without a price row still leaves price
                    // non-null.
                    setPrice("");

                    // caractéristiques à ne pas prendre en compte
                    List<String> filter = Arrays.asList(
                        Localization.translate("txt_023"),
                        Localization.translate("txt_173")
                    );

                    List<String[]> details = new ArrayList<>();
                    if (data != null) {
                        // Each row is read as a label at index 0 and a value at index 1; acute
                        // accents become apostrophes and the value is trimmed.
                        List<List<Object>> collection = (List<List<Object>>) data;

                        for (List<Object> row : collection) {
                            String title = row.get(0).toString().replace('´', '\''), value = row.get(1).toString().replace('´', '\'').trim();
                            // Rows labelled Prix or Prijs, or matching
                            // Localization.translateCase("txt_388", true) ignoring case, set the
                            // price instead of becoming details; filtered labels and empty values
                            // are dropped.
                            if (title.equalsIgnoreCase("Prix") || title.equalsIgnoreCase("Prijs") || title.toLowerCase().equalsIgnoreCase(Localization.translateCase("txt_388", true)))
                                setPrice(value);
                            else if (!filter.contains(title) && !value.equals(""))
                                details.add(new String[] { title, value });
                        }
                    }

                    // Set even when data is null, so an empty list still counts as answered.
                    setDetails(details);
                    completeIfReady(callback);
                }
            });

            /*
            photos
             */
            ApiClient.getInstance().getProductPhotos(reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int code) {
                    if (data != null) {
                        Map<String, String> urls = (Map<String, String>) data;
                        try {
                            // The path under key L is appended to the API base URL; a malformed
                            // result is logged and leaves imageUrl null.
                            setImageUrl(new URL(ApiClient.getBaseUrl() + urls.get("L")));
                        }
                        catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marked answered in every case, so a missing or bad photo answer never blocks
                    // readiness.
                    photoAnswered = true;
                    completeIfReady(callback);
                }
            });

            /*
            disponibilité
             */
            ApiClient.getInstance().getProductAvailability(reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int code) {
                    // A null result is stored as an empty string, which still completes the field
                    // and later draws the cross in stockIcon.
                    stock = "";
                    if (result != null)
                        stock = result;
                    completeIfReady(callback);
                }
            });

            /*
            Favori
            */
            ProductFavorites.getInstance().checkFavorite(reference, new StatusCallback() {
                // Only onResultDetailed sets the favorite flag and checks readiness; onResult does
                // nothing here.
                @Override
                public void onResult(boolean hasError) {

                }

                @Override
                public void onResultDetailed(boolean found, boolean hasAuthorizationError) {
                    setFavorite(found);
                    completeIfReady(callback);
                }
            });
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public URL getImageUrl() {
            return imageUrl;
        }

        public String getPrice() {
            return price;
        }

        public List<String[]> getDetails() {
            return details;
        }

        public Boolean getFavorite() {
            return favorite;
        }

        public String getStock() {
            return stock;
        }

        public Drawable getProductImage() {
            return productImage;
        }
    }

    /**
     * Binds rows to products by position; the row id records the position it was last bound to,
     * and both asynchronous callbacks check it.
     */
    class ResultAdapter extends ArrayAdapter<Product> implements ResultListItemLayout.FavoriteClickListener {

        public ResultAdapter(Context context, int resource, List<Product> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Product product = getItem(position);
            final int id = position;

            // A recycled row is reused; otherwise a new one is inflated.
            ResultListItemLayout layout = (ResultListItemLayout) view;
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                layout = (ResultListItemLayout) inflater.inflate(R.layout.result_list_item, null);
            }
            // Tagging the row with its position lets callbacks from an earlier binding see that
            // the row now shows another product and skip their updates.
            layout.setId(position);
            layout.setOnFavoriteButtonClickedListener(this);

            // Old content is cleared so a recycled row shows nothing from its previous product
            // while details load.
            layout.getProductImageView().setImageDrawable(null);
            layout.getTitleView().setText(null);
            layout.getReferenceView().setText(null);
            layout.getSummaryView().setText(null);
            ((ImageView) layout.getFavoriteButton().findViewById(R.id.favoriteImageView)).setImageDrawable(null);
            layout.getStockImageView().setImageDrawable(null);

            final ResultListItemLayout finalLayout = layout;

            product.fetchDetails(new Runnable() {
                @Override
                public void run() {
                    if (finalLayout.getId() != id)
                        return;

                    finalLayout.getProductImageView().setImageDrawable(null);
                    finalLayout.getTitleView().setText(product.getTitle());
                    finalLayout.getReferenceView().setText(Localization.translateClean("txt_151") + " : " + product.getReference());

                    // The star and stock icons come from the static caches; favorite can be
                    // unboxed here because completeIfReady requires it to be non-null.
                    finalLayout.getSummaryView().setText(product.getSummary());
                    ((ImageView) finalLayout.getFavoriteButton().findViewById(R.id.favoriteImageView)).setImageDrawable(product.getFavorite() ? loadFavoriteOn(getContext()) : loadFavoriteOff(getContext()));

                    finalLayout.getStockImageView().setImageDrawable(stockIcon(getContext(), product.getStock()));

                    // The image loads after the text; the adapter's context is cast to Activity,
                    // which loadImage needs to post back to the UI thread.
                    product.loadImage((Activity) getContext(), new Runnable() {
                        @Override
                        public void run() {
                            if (finalLayout.getId() != id)
                                return;

                            finalLayout.getProductImageView().setImageDrawable(product.getProductImage());
                        }
                    });
                }
            });

            return layout;
        }

        @Override
        public void onFavoriteClicked(final ResultListItemLayout layout) {
            // In favorites mode the star removes the product from this list after confirmation;
            // elsewhere it toggles the favorite in place.
            if (results.isFavorites()) {
                AlertDialogBuilder alertBuilder = null;
                // Without a dialog host the click is logged and ignored.
                try { alertBuilder = new AlertDialogBuilder(getContext()); }
                catch (AlertHostException e) { e.printStackTrace(); return; }

                alertBuilder.setTitle(Localization.translate("txt_093"))
                    .setDescription(Localization.translate("txt_132"))
                    .setOkButton(Localization.translate("txt_090"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is looked up when OK is pressed, so it reflects the
                            // list as it is at that moment.
                            int index = listView.getPositionForView(layout);
                            Product item = getItem(index);

                            // The row leaves the list at once, and removeFavorite is then called
                            // with its reference.
                            remove(item);
                            ProductFavorites.getInstance().removeFavorite(item.getReference());
                        }
                    })
                    .setCancelButton(Localization.translate("txt_146"), null)
                    .show();
            }
            else {
                int index = listView.getPositionForView(layout);
                Product product = getItem(index);
                // The star shows nothing to toggle until the row's details have arrived.
                if (product.getFavorite() == null)
                    return;

                // The local flag and the star change first, then addFavorite or removeFavorite
                // follows the new value.
                product.setFavorite(!product.getFavorite());

                ((ImageView) layout.getFavoriteButton().findViewById(R.id.favoriteImageView)).setImageDrawable(product.getFavorite() ? loadFavoriteOn(getContext()) : loadFavoriteOff(getContext()));
                if (product.favorite)
                    ProductFavorites.getInstance().addFavorite(product.getReference());
                else
                    ProductFavorites.getInstance().removeFavorite(product.getReference());
            }
        }
    }
}
