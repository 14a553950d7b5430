/*
 * Shows a worksite's products as a list ending in a total row, and can turn the same list into an
 * editable price estimate that is exported as a PDF. Each Product fills itself from four ApiClient
 * lookups and downloads its photo on a background thread; getView starts these and fills the row
 * when they answer, using the row id to drop answers meant for a recycled view. Quantity, price,
 * comment and estimate-field handlers write into the shared EstimateDocument, and into the
 * Worksite counts outside estimate mode, then recompute line and total prices. loadedItems gathers
 * products whose details have arrived: share and send act only once it holds every product, and
 * reopening as an estimate polls it every 250 ms. The estimate is a new instance of this fragment
 * whose document wraps each product in a CommentedProduct copy.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.ProFavorites;
import com.jaltenix.pocket.api.StatusCallback;
import com.jaltenix.pocket.api.WorksiteManager;
import com.jaltenix.pocket.api.WorksiteManager.Worksite;
import com.jaltenix.pocket.AlertDialogFragment.AlertDialogBuilder;
import com.jaltenix.pocket.AlertDialogFragment.AlertHostException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment whose document must be set with setDocument before its view is created; without one,
 * onCreateView returns no view. Plain and estimate instances share this class and branch on
 * document.isEstimateMode.
 */
public class WorkplaceResultScreen extends BaseFragment {
    // Once set, only the short list of profile fields is checked before an estimate
    static boolean estimateSeen;
    TextView titleView;
    ListView listView;
    /**
     * Read by every handler for the products, the worksite and, in estimate mode, the estimate
     * fields.
     */
    EstimateDocument document;
    // Set when the profile screen was opened to complete missing fields
    boolean pendingUpdate;
    // Products whose details have finished loading
    List<Product> loadedItems = null;
    // Products shown with the expanded row layout
    List<Product> expandedItems = null;

    /**
     * Holds what the list reads: the worksite, the products and, in estimate mode only, a map of
     * estimate fields, which stays null otherwise. In that map the client and reference keys hold
     * text, date and validityDate hold Dates, signatureImage holds a Bitmap or null, and other
     * holds a list of maps, each with layout, title and price.
     */
    public static class EstimateDocument {
        boolean estimateMode;
        /**
         * Prices are kept as strings, either "" for none or two decimals, and parsed with
         * Float.parseFloat wherever totals are made.
         */
        Map<String, Object> fields;
        List<Product> items;
        Worksite estimate;

        public Worksite getEstimate() {
            return this.estimate;
        }

        public List<Product> getItems() {
            return this.items;
        }

        public Map<String, Object> getFields() {
            return this.fields;
        }

        public void setEstimate(Worksite worksite) {
            this.estimate = worksite;
        }

        public void setItems(List<Product> items) {
            this.items = items;
        }

        public void setFields(Map<String, Object> fields) {
            this.fields = fields;
        }

        public void setEstimateMode(boolean estimateMode) {
            this.estimateMode = estimateMode;
        }

        public boolean isEstimateMode() {
            return this.estimateMode;
        }

        /**
         * Plain list: the products are kept as given and no field map is made.
         */
        public EstimateDocument(Worksite worksite, List<Product> items) {
            this(worksite, items, false);
        }

        /**
         * In estimate mode the products are wrapped and every field key is seeded before the list
         * is stored; otherwise only the mode, worksite and list are set.
         */
        public EstimateDocument(Worksite worksite, List<Product> items, boolean estimateMode) {
            if (estimateMode) {
                // Each product becomes a CommentedProduct copy, so price, quantity and comment
                // edits in the estimate leave the caller's Product objects untouched.
                ArrayList commentedItems = new ArrayList();
                for (Product product : items) {
                    commentedItems.add(new CommentedProduct(product));
                }
                // Every key the estimate handlers and getView read is seeded here; string prices
                // start empty, which the totals read as 0.
                HashMap fields = new HashMap();
                fields.put("estimateId", "");
                fields.put("workplaceId", "");
                fields.put("clientLastname", "");
                fields.put("clientFirstname", "");
                fields.put("clientAddress", "");
                fields.put("clientAddress2", "");
                fields.put("clientZipCode", "");
                fields.put("clientCity", "");
                fields.put("place", "");
                Calendar calendar = Calendar.getInstance();
                fields.put("date", calendar.getTime());
                fields.put("payment", "");
                // Validity defaults to 30 days after creation, rolling over month ends.
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                fields.put("validityDate", calendar.getTime());
                fields.put("signature", "");
                fields.put("signatureImage", null);
                fields.put("reductionPriceTitle", Localization.translate("txt_083"));
                fields.put("reductionPrice", "");
                // Extra priced lines added by the user; onAddOtherClicked appends a map with
                // layout, title and price, and the delete dialog in onPriceChanged removes it.
                fields.put("other", new ArrayList());
                // Must be one of the keys of the multiplier map in updateTotals ("6%" or "21%");
                // the lookup there gives null for any other value.
                fields.put("vat", "6%");
                setFields(fields);
                // The wrapped list replaces the parameter, so setItems below stores the copies
                // rather than the caller's list.
                items = commentedItems;
            }
            setEstimateMode(estimateMode);
            setEstimate(worksite);
            setItems(items);
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setDocument(EstimateDocument document) {
        this.document = document;
    }

    /**
     * One product line, filled by fetchDetails from four separate lookups; loaded becomes true
     * only when checkComplete sees all of them answered. Its fields are package-visible, and the
     * adapter changes quantity directly.
     */
    public static class Product {
        Drawable image;
        URL imageUrl;
        String name;
        String description;
        /**
         * Label and value pairs, each a two-element array, in the reverse order of the spec rows
         * received.
         */
        List<String[]> specs;
        /**
         * The unit price as text; "" when no spec row carried a price, which parses as an error
         * and counts as 0 in the totals.
         */
        String price;
        boolean loaded;
        String reference;
        String category;
        String stockStatus;
        int quantity;
        /**
         * Non-null only while a photo download runs; holds the callbacks to run on the UI thread
         * when it ends.
         */
        List<Runnable> pendingCallbacks;
        // Set once the photo lookup has answered, with or without a usable URL
        boolean photoAnswered;

        /**
         * Leaves every field unset; CommentedProduct uses it and then copies each value from
         * another product.
         */
        protected Product() {
        }

        /**
         * Starts unloaded; name, description, specs, price, stock status and photo URL arrive
         * later through fetchDetails.
         */
        public Product(String reference, String category, int quantity) {
            setLoaded(false);
            setReference(reference);
            setCategory(category);
            setQuantity(quantity);
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        /**
         * Downloads imageUrl into image once, shared by every caller that asks while the download
         * runs, then runs their callbacks.
         */
        public void loadImage(final Activity activity, final Runnable runnable) {
            // An image already downloaded is reused, and the callback runs at once on the calling
            // thread; so it does when there is no image to download.
            if (this.image != null || this.imageUrl == null) {
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            // A non-null pendingCallbacks list means a download is in progress. Later callers just
            // queue their callback instead of starting another thread.
            // The list is read and changed only under the product's lock, so a callback queued
            // here while the download thread walks it is neither lost nor a concurrent change.
            synchronized (this) {
                if (this.pendingCallbacks != null) {
                    this.pendingCallbacks.add(runnable);
                    return;
                }
                this.pendingCallbacks = new ArrayList();
                this.pendingCallbacks.add(runnable);
            }
            // Opening, reading and decoding the stream run off the UI thread; only the callbacks
            // are posted to the activity's UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // On a read error image stays null, so a later loadImage call with the same
                    // URL starts a new download.
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Product.this.imageUrl.openStream())) {
                        Product.this.image = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(bufferedInputStream));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Clearing the list under the lock marks the download as finished; a later
                    // caller then finds image set and runs its callback at once, or, after a
                    // failed read, starts again.
                    synchronized (Product.this) {
                        for (Runnable pendingCallback : Product.this.pendingCallbacks) {
                            activity.runOnUiThread(pendingCallback);
                        }
                        Product.this.pendingCallbacks = null;
                    }
                }
            }).start();
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        void checkComplete(Runnable runnable) {
            // Each of the four lookups fills some of these fields, so only the call that arrives
            // when all six are set marks the product loaded and runs the callback. If the photo
            // lookup gives no map or a malformed URL, imageUrl stays null and the product has no
            // image.
            if (this.name == null || this.description == null || !this.photoAnswered || this.specs == null || this.stockStatus == null || this.price == null) {
                return;
            }
            // Fields are only set, never cleared, so once this check passes it passes for every
            // later answer too, and the product stays loaded.
            setLoaded(true);
            if (runnable != null) {
                runnable.run();
            }
        }

        public void setImageUrl(URL imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setSpecs(List<String[]> specs) {
            this.specs = specs;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        /**
         * Starts four independent lookups keyed by reference; each answer fills its own fields and
         * calls checkComplete with the same runnable. A product already loaded skips the lookups
         * and runs the callback at once on the calling thread.
         */
        public void fetchDetails(final Runnable runnable) {
            if (isLoaded()) {
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            ApiClient.getInstance().getProduct(this.reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int httpCode) {
                    // Both start empty so that a null result still leaves them non-null, which
                    // checkComplete counts as answered.
                    Product.this.setName("");
                    Product.this.setDescription("");
                    if (result != null) {
                        // Leading words that equal their upper-case form build the name; the first
                        // word that does not starts the description, and every later word is
                        // appended to it whatever its case. Example: "VIS INOX a bois 4x40" gives
                        // name "VIS INOX" and description "a bois 4x40"; digit-only words such as
                        // "40" also count as upper case while no description has started.
                        for (String word : result.split(" ")) {
                            if (Product.this.description.equals("")) {
                                if (word.equals(word.toUpperCase())) {
                                    if (Product.this.name.equals("")) {
                                        Product.this.name = word;
                                    } else {
                                        Product.this.name += " " + word;
                                    }
                                } else {
                                    Product.this.description = word;
                                }
                            } else {
                                Product.this.description += " " + word;
                            }
                        }
                    }
                    Product.this.checkComplete(runnable);
                }
            });
            ApiClient.getInstance().getProductSpecs(this.reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int httpCode) {
                    // Price starts empty and stays so when no spec row carries a price label.
                    Product.this.setPrice("");
                    // Spec rows whose label equals one of these two translated texts are left out
                    // of the specs.
                    List excludedLabels = Arrays.asList(Localization.translate("txt_023"), Localization.translate("txt_173"));
                    ArrayList specs = new ArrayList();
                    if (data != null) {
                        // data is taken as a list of rows, each row a list whose first two items
                        // are the label and the value.
                        for (List<Object> spec : (List<List<Object>>) data) {
                            // The character with code 180 is replaced by an apostrophe in both
                            // label and value, and the value is trimmed.
                            String label = spec.get(0).toString().replace((char) 180, '\'');
                            String value = spec.get(1).toString().replace((char) 180, '\'').trim();
                            // A label equal to Prix or Prijs, or to the translated txt_388,
                            // ignoring case, supplies the price instead of a spec; if several rows
                            // match, the last one wins.
                            if (!label.equalsIgnoreCase("Prix") && !label.equalsIgnoreCase("Prijs") && !label.toLowerCase().equalsIgnoreCase(Localization.translateCase("txt_388", true))) {
                                if (!excludedLabels.contains(label) && !value.equals("")) {
                                    // Inserting at index 0 reverses the order: rows A, B, C end up
                                    // as C, B, A. Empty values are dropped.
                                    specs.add(0, new String[]{label, value});
                                }
                                continue;
                            }
                            Product.this.setPrice(value);
                        }
                    }
                    Product.this.setSpecs(specs);
                    Product.this.checkComplete(runnable);
                }
            });
            ApiClient.getInstance().getProductPhotos(this.reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int httpCode) {
                    // The photo URL is the API base URL followed by the value under key L; a null
                    // answer leaves imageUrl null.
                    if (data != null) {
                        Map photos = (Map) data;
                        try {
                            Product.this.setImageUrl(new URL(ApiClient.getBaseUrl() + ((String) photos.get("L"))));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    Product.this.photoAnswered = true;
                    Product.this.checkComplete(runnable);
                }
            });
            ApiClient.getInstance().getProductAvailability(this.reference, new ApiClient.Callback() {
                @Override
                public void onResult(String result, Object data, int httpCode) {
                    // Set to "" first so the field is non-null even when the lookup gives no
                    // result.
                    Product.this.stockStatus = "";
                    if (result != null) {
                        Product.this.stockStatus = result;
                    }
                    Product.this.checkComplete(runnable);
                }
            });
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public boolean isLoaded() {
            return this.loaded;
        }

        public String getReference() {
            return this.reference;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return this.category;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public URL getImageUrl() {
            return this.imageUrl;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getPrice() {
            return this.price;
        }

        public List<String[]> getSpecs() {
            return this.specs;
        }

        public void setStockStatus(String stockStatus) {
            this.stockStatus = stockStatus;
        }

        public String getStockStatus() {
            return this.stockStatus;
        }

        public int getQuantity() {
            return this.quantity;
        }

        public Drawable getImage() {
            return this.image;
        }
    }

    /**
     * Estimate-mode copy of a product that adds a free-text comment and remembers the looked-up
     * price as defaultPrice.
     */
    public static class CommentedProduct extends Product {
        String comment;
        String defaultPrice;

        /**
         * Values are copied into this object's own fields, so later loads of the source product do
         * not reach the copy; the image drawable and specs list are the same object references.
         */
        public CommentedProduct(Product product) {
            setLoaded(product.isLoaded());
            setReference(product.getReference());
            setCategory(product.getCategory());
            setName(product.getName());
            setDescription(product.getDescription());
            setImageUrl(product.getImageUrl());
            setImage(product.getImage());
            setSpecs(product.getSpecs());
            setStockStatus(product.getStockStatus());
            setPrice(product.getPrice());
            setQuantity(product.getQuantity());
            setComment("");
            // onPriceTextChanged falls back to this price when the user clears the field or enters
            // a value that is not positive.
            setDefaultPrice(product.getPrice());
        }

        public String getDefaultPrice() {
            return this.defaultPrice;
        }

        public void setDefaultPrice(String defaultPrice) {
            this.defaultPrice = defaultPrice;
        }

        public String getComment() {
            return this.comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }

    /**
     * Adapter over row types only: one Item per product in list order, then a single Total row
     * when there are products. Because the Item rows come first, a row's position is also its
     * product's index in document.getItems(), which every item handler relies on through
     * getPositionForView. It is also the listener of every row, total and extra-line layout it
     * creates.
     */
    class ResultListAdapter extends BaseListAdapter<RowType> implements WorkplaceEstimateOtherLayout.EstimateOtherListener, WorkplaceResultListItemLayout.ItemLayoutListener, WorkplaceResultListTotalItemLayout.TotalItemLayoutListener {
        public ResultListAdapter(Context context, int resource, List<RowType> rowTypes) {
            super(context, resource, rowTypes);
        }

        /**
         * Recomputes the total row only while it is on screen; an off-screen one is rebuilt by
         * getView when it scrolls back in.
         */
        void refreshTotalRow() {
            int position = getPosition(RowType.Total);
            if (position < WorkplaceResultScreen.this.listView.getFirstVisiblePosition() || position > WorkplaceResultScreen.this.listView.getLastVisiblePosition()) {
                return;
            }
            // Children are indexed from the first visible position, so adapter position P is child
            // P minus getFirstVisiblePosition.
            WorkplaceResultListTotalItemLayout totalLayout = (WorkplaceResultListTotalItemLayout) WorkplaceResultScreen.this.listView.getChildAt(position - WorkplaceResultScreen.this.listView.getFirstVisiblePosition());
            if (totalLayout instanceof WorkplaceResultListEstimateTotalItemLayout) {
                updateTotals((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
                return;
            }
            // Plain list total: sum of price times quantity. Example: "2.50" times 4 plus "" times
            // 1 gives 10.00€.
            float total = 0.0f;
            for (Product product : WorkplaceResultScreen.this.document.getItems()) {
                try {
                    // An unparseable price, such as the empty default, throws before the add, so
                    // that product adds nothing.
                    total += Float.parseFloat(product.getPrice()) * product.quantity;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Locale.US keeps a dot as the decimal separator, so 12.5 shows as 12.50€.
            totalLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", total));
        }

        @Override
        public void onTitleChanged(final WorkplaceEstimateOtherLayout otherLayout, String title) {
            int position = getPosition(RowType.Total);
            if (position < WorkplaceResultScreen.this.listView.getFirstVisiblePosition() || position > WorkplaceResultScreen.this.listView.getLastVisiblePosition()) {
                return;
            }
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) WorkplaceResultScreen.this.listView.getChildAt(position - WorkplaceResultScreen.this.listView.getFirstVisiblePosition()));
        }

        /**
         * Copies every estimate text field and every extra line from the views into document
         * fields, and writes normalised titles and prices back to the views.
         */
        void saveEstimateFields(WorkplaceResultListEstimateTotalItemLayout estimateLayout) {
            WorkplaceResultScreen.this.document.getFields().put("estimateId", estimateLayout.getEstimateIdText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("workplaceId", estimateLayout.getWorkplaceIdText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientLastname", estimateLayout.getClientLastnameText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientFirstname", estimateLayout.getClientFirstnameText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientAddress", estimateLayout.getClientAddressText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientAddress2", estimateLayout.getClientAddress2Text().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientZipCode", estimateLayout.getClientZipCodeText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("clientCity", estimateLayout.getClientCityText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("place", estimateLayout.getPlaceText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("payment", estimateLayout.getPaymentText().getText().toString());
            WorkplaceResultScreen.this.document.getFields().put("signature", estimateLayout.getSignatureText().getText().toString());
            String reductionTitle = estimateLayout.getReductionPriceTitleText().getText().toString();
            TextView reductionPriceTitleText = estimateLayout.getReductionPriceTitleText();
            // A blank or whitespace-only title is replaced by the default translation in both the
            // view and the map.
            if (reductionTitle.trim().equals("")) {
                reductionTitle = Localization.translate("txt_083");
            }
            reductionPriceTitleText.setText(reductionTitle);
            WorkplaceResultScreen.this.document.getFields().put("reductionPriceTitle", estimateLayout.getReductionPriceTitleText().getText().toString());
            int reductionCents = 0;
            try {
                // The euro sign is stripped and the amount rounded to cents: "7.5€" gives 750,
                // stored as "7.50".
                reductionCents = Math.round(Float.parseFloat(estimateLayout.getReductionPriceText().getText().toString().replace("€", "")) * 100.0f);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Zero, negative and unparseable amounts are stored as "", which every total reads as
            // 0.
            if (reductionCents > 0) {
                WorkplaceResultScreen.this.document.getFields().put("reductionPrice", String.format(Locale.US, "%.02f", reductionCents / 100.0f));
            } else {
                WorkplaceResultScreen.this.document.getFields().put("reductionPrice", "");
            }
            float reductionPrice = 0.0f;
            try {
                // Parsing the stored string again gives 0 for "", so the view then shows 0.00€.
                reductionPrice = Float.parseFloat((String) WorkplaceResultScreen.this.document.getFields().get("reductionPrice"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            estimateLayout.getReductionPriceText().setText(String.format(Locale.US, "%.02f€", reductionPrice));
            // Each extra line gets the same treatment: its title is copied, its price rounded to
            // cents and stored as "" when not positive, and its view rewritten.
            for (Map<String, Object> other : (List<Map<String, Object>>) WorkplaceResultScreen.this.document.getFields().get("other")) {
                WorkplaceEstimateOtherLayout otherLayout = (WorkplaceEstimateOtherLayout) other.get("layout");
                other.put("title", otherLayout.getTitleText().getText().toString());
                int priceCents = 0;
                try {
                    priceCents = Math.round(Float.parseFloat(otherLayout.getPriceText().getText().toString().replace("€", "")) * 100.0f);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (priceCents > 0) {
                    other.put("price", String.format(Locale.US, "%.02f", priceCents / 100.0f));
                } else {
                    other.put("price", "");
                }
                float price = 0.0f;
                try {
                    price = Float.parseFloat((String) other.get("price"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                otherLayout.getPriceText().setText(String.format(Locale.US, "%.02f€", price));
            }
        }

        @Override
        public void onDeleteClicked(final WorkplaceResultListItemLayout itemLayout) {
            AlertDialogBuilder alertDialogBuilder = null;
            try {
                // Without a dialog host nothing further happens; the product stays in the list
                // with its current quantity.
                alertDialogBuilder = new AlertDialogBuilder(getContext());
            } catch (AlertHostException e) {
                e.printStackTrace();
                return;
            }
            alertDialogBuilder.setTitle(Localization.translate("txt_097")).setDescription(Localization.translate("txt_140")).setOkButton(Localization.translate("txt_090"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is read when the button is pressed, so it reflects the list at
                    // that moment rather than when the dialog opened.
                    int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
                    Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
                    if (!WorkplaceResultScreen.this.document.isEstimateMode()) {
                        // Outside estimate mode the worksite's count for this reference drops to 0
                        // to match the removal.
                        WorkplaceResultScreen.this.document.getEstimate().setCount(product.getReference(), 0);
                    }
                    // Keeps loadedItems a subset of the products, so the waits in getView and
                    // loadThenReopen can still finish.
                    if (WorkplaceResultScreen.this.loadedItems.contains(product)) {
                        WorkplaceResultScreen.this.loadedItems.remove(product);
                    }
                    WorkplaceResultScreen.this.document.getItems().remove(product);
                    boolean noItemsLeft = WorkplaceResultScreen.this.document.getItems().size() == 0;
                    if (noItemsLeft) {
                        // With no products left the Total row goes too; notification is held off
                        // for this first removal so the list changes once, on the following
                        // remove.
                        ResultListAdapter.this.setNotifyOnChange(false);
                        ResultListAdapter.this.remove(RowType.Total);
                        ResultListAdapter.this.setNotifyOnChange(true);
                    }
                    // Every Item row is the same enum value, so removing any one shortens the list
                    // by one; getView rebinds the remaining rows by position.
                    ResultListAdapter.this.remove(RowType.Item);
                    if (noItemsLeft) {
                        return;
                    }
                    // Posted so the total is recomputed after the list has laid out its new rows
                    // and visible positions.
                    WorkplaceResultScreen.this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            ResultListAdapter.this.refreshTotalRow();
                        }
                    });
                }
            }).setCancelButton(Localization.translate("txt_146"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
                    Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
                    // Restores at least 1; a count of 0 left by the minus button becomes 1, while
                    // a larger count is kept.
                    product.quantity = Math.max(1, product.quantity);
                    if (!WorkplaceResultScreen.this.document.isEstimateMode()) {
                        WorkplaceResultScreen.this.document.getEstimate().setCount(product.getReference(), product.getQuantity());
                    }
                    itemLayout.getCountText().setText(product.quantity + "");
                    float linePrice = 0.0f;
                    try {
                        linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
                    ResultListAdapter.this.refreshTotalRow();
                }
            }).show();
        }

        @Override
        public void onCountChanged(final WorkplaceResultListItemLayout itemLayout, String text) {
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
            try {
                product.quantity = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                product.quantity = 1;
                itemLayout.getCountText().setText("1");
            }
            if (product.quantity <= 0) {
                onDeleteClicked(itemLayout);
                return;
            }
            if (!WorkplaceResultScreen.this.document.isEstimateMode()) {
                WorkplaceResultScreen.this.document.getEstimate().setCount(product.getReference(), product.getQuantity());
            }
            itemLayout.getCountText().setText(product.quantity + "");
            float linePrice = 0.0f;
            try {
                linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
            refreshTotalRow();
        }

        @Override
        public void onEstimateClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            AccountManager account = AccountManager.getInstance();
            String[] requiredFields;
            if (WorkplaceResultScreen.estimateSeen) {
                requiredFields = new String[]{account.getCountry(), account.getCity(), account.getAddress(), account.getMobile()};
            } else {
                requiredFields = new String[]{account.getCompany(), account.getActivity(), account.getCountry(), account.getPostalCode(), account.getCity(), account.getAddress(), account.getMobile(), account.getEmail(), account.getWebsite(), account.getLegalForm(), account.getSiret(), account.getVatNumber()};
            }
            WorkplaceResultScreen.estimateSeen = true;
            for (String field : requiredFields) {
                // An empty field opens a dialog whose only button sets pendingUpdate and opens the
                // profile form in update mode; onRefresh picks up again when this screen shows.
                if (field.equals("")) {
                    AlertDialogBuilder alertDialogBuilder = null;
                    try {
                        alertDialogBuilder = new AlertDialogBuilder(WorkplaceResultScreen.this.getActivity());
                    } catch (AlertHostException e) {
                        e.printStackTrace();
                        return;
                    }
                    alertDialogBuilder.setTitle(Localization.translate("txt_034")).setDescription(Localization.translate("txt_035")).setCancelButton(Localization.translate("txt_036"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WorkplaceResultScreen.this.pendingUpdate = true;
                            SignUpFragment.setDefaultMode(SignUpFragment.SignUpMode.Update);
                            WorkplaceResultScreen.this.getNavigationController().pushFragmentIfIdle(new SignUpFragment());
                        }
                    }).show();
                    return;
                }
            }
            // All checked fields are filled: load every product and reopen the list as an
            // estimate.
            WorkplaceResultScreen.this.loadThenReopen();
        }

        @Override
        public void onEstimateIdChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onPriceChanged(final WorkplaceEstimateOtherLayout otherLayout, String price) {
            int position = getPosition(RowType.Total);
            WorkplaceResultListEstimateTotalItemLayout estimateLayout = null;
            if (position >= WorkplaceResultScreen.this.listView.getFirstVisiblePosition() && position <= WorkplaceResultScreen.this.listView.getLastVisiblePosition()) {
                estimateLayout = (WorkplaceResultListEstimateTotalItemLayout) WorkplaceResultScreen.this.listView.getChildAt(position - WorkplaceResultScreen.this.listView.getFirstVisiblePosition());
                saveEstimateFields(estimateLayout);
                updateTotals(estimateLayout);
            }
            // Final copy for the dialog callback; null when the total row was off screen.
            final WorkplaceResultListEstimateTotalItemLayout shownEstimateLayout = estimateLayout;
            if (otherLayout.getPriceText().getText().toString().equals("0.00€")) {
                AlertDialogBuilder alertDialogBuilder = null;
                try {
                    alertDialogBuilder = new AlertDialogBuilder(getContext());
                } catch (AlertHostException e) {
                    e.printStackTrace();
                    return;
                }
                alertDialogBuilder.setTitle(Localization.translate("txt_098")).setDescription(Localization.translate("txt_141")).setOkButton(Localization.translate("txt_090"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> otherEntry = null;
                        // Finds the entry whose layout is this very view, by identity; if none
                        // matches, the remove below finds nothing to remove.
                        Iterator it = ((List) WorkplaceResultScreen.this.document.getFields().get("other")).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Map<String, Object> entry = (Map) it.next();
                            if (entry.get("layout") == otherLayout) {
                                otherEntry = entry;
                                break;
                            }
                        }
                        ((List) WorkplaceResultScreen.this.document.getFields().get("other")).remove(otherEntry);
                        // The container is re-laid out only if the row was on screen when the
                        // price changed; otherwise getView stacks it when the row shows again.
                        if (shownEstimateLayout != null) {
                            ResultListAdapter.this.layoutOtherItems(shownEstimateLayout);
                        }
                    }
                }).setCancelButton(Localization.translate("txt_146"), null).show();
            }
        }

        /**
         * Rebuilds the extra-line area: every extra-line view is removed, then one view per entry
         * of the other list is stacked in list order at a fixed row height.
         */
        void layoutOtherItems(WorkplaceResultListEstimateTotalItemLayout estimateLayout) {
            RelativeLayout otherContainer = estimateLayout.getOtherContainer();
            // Children are copied first because removing views while indexing the container would
            // shift later children and skip some.
            ArrayList children = new ArrayList();
            int childCount = otherContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                children.add(otherContainer.getChildAt(i));
            }
            Iterator it = children.iterator();
            while (it.hasNext()) {
                View view = (View) it.next();
                if (view instanceof WorkplaceEstimateOtherLayout) {
                    otherContainer.removeView(view);
                }
            }
            DisplayMetrics displayMetrics = WorkplaceResultScreen.this.getActivity().getResources().getDisplayMetrics();
            // Rows start 33dp from the top and are 50dp tall, converted to pixels for the screen
            // density.
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.0f, displayMetrics);
            int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, displayMetrics);
            for (Map<String, Object> other : (List<Map<String, Object>>) WorkplaceResultScreen.this.document.getFields().get("other")) {
                WorkplaceEstimateOtherLayout otherLayout = (WorkplaceEstimateOtherLayout) other.get("layout");
                // A view can have only one parent, so a layout still attached to an earlier total
                // row is detached before being added here.
                if (otherLayout.getParent() != null) {
                    ((ViewGroup) otherLayout.getParent()).removeView(otherLayout);
                }
                otherContainer.addView(otherLayout);
                otherLayout.setItemLayout(estimateLayout);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
                layoutParams.topMargin = top;
                otherLayout.setLayoutParams(layoutParams);
                // With two entries the rows start at 33dp and 83dp, and top ends at 133dp.
                top += rowHeight;
            }
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) otherContainer.getLayoutParams();
            // One spare row height is left below the last line: 183dp for two entries, 83dp for
            // none.
            containerParams.height = top + rowHeight;
            otherContainer.setLayoutParams(containerParams);
        }

        @Override
        public void onMinusClicked(final WorkplaceResultListItemLayout itemLayout) {
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
            product.quantity--;
            if (product.quantity <= 0) {
                onDeleteClicked(itemLayout);
                return;
            }
            if (!WorkplaceResultScreen.this.document.isEstimateMode()) {
                WorkplaceResultScreen.this.document.getEstimate().setCount(product.getReference(), product.getQuantity());
            }
            itemLayout.getCountText().setText(product.quantity + "");
            float linePrice = 0.0f;
            try {
                linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
            refreshTotalRow();
        }

        @Override
        public void onPriceTextChanged(final WorkplaceResultListItemLayout itemLayout, String text) {
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
            int priceCents = 0;
            try {
                // This edits the unit price of an estimate row. The value is rounded to cents, so
                // "19.999" becomes "20.00".
                priceCents = Math.round(Float.parseFloat(text.replace("€", "")) * 100.0f);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A price of zero, below zero or not a number falls back to the product's default
            // price, so clearing the field restores the looked-up price.
            String price = priceCents > 0 ? String.format(Locale.US, "%.02f", priceCents / 100.0f) : ((CommentedProduct) product).getDefaultPrice();
            product.setPrice(price);
            float linePrice = 0.0f;
            try {
                linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            ((WorkplaceResultListEstimateCompactItemLayout) itemLayout).getPriceText().setText(product.getPrice() + "€");
            // The price text is rewritten as the stored price plus €, then the line total and, if
            // visible, the row total follow.
            itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
            refreshTotalRow();
        }

        @Override
        public void onSendClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            if (WorkplaceResultScreen.this.loadedItems.containsAll(WorkplaceResultScreen.this.document.getItems()) && WorkplaceResultScreen.this.getNavigationController().checkStoragePermission()) {
                final NavigationController navigationController = WorkplaceResultScreen.this.getNavigationController();
                navigationController.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        // Favorites are loaded first so the send screen can list them; the PDF is
                        // built whatever hasError reports.
                        ProFavorites.getInstance().loadFavorites(new StatusCallback() {
                            @Override
                            public void onResult(boolean hasError) {
                                PdfBuilder.buildDocument(WorkplaceResultScreen.this.getActivity(), WorkplaceResultScreen.this.document, new PdfBuilder.PdfSavedCallback() {
                                    @Override
                                    public void onSaved(final File file) {
                                        navigationController.hideWaitOverlay(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null file means no PDF was saved; the overlay is
                                                // hidden and nothing opens.
                                                if (file != null) {
                                                    SendWorkplaceFragment sendWorkplaceFragment = new SendWorkplaceFragment();
                                                    ArrayList retailers = new ArrayList();
                                                    List<Object> favoriteIds = ProFavorites.getInstance().getFavoriteIds();
                                                    // Each favorite id becomes a Retailer entry; with no
                                                    // favorites the list passed on is empty.
                                                    if (favoriteIds != null && favoriteIds.size() > 0) {
                                                        for (Object favoriteId : ProFavorites.getInstance().getFavoriteIds()) {
                                                            retailers.add(new RetailerListFragment.Retailer((String) favoriteId));
                                                        }
                                                    }
                                                    // The share title matches the screen title: the
                                                    // translated prefix followed by the worksite name in
                                                    // capitals.
                                                    sendWorkplaceFragment.setWorkplaceData(new SendWorkplaceFragment.WorkplaceShareData(retailers, Localization.translateCase("txt_152", false) + " " + WorkplaceResultScreen.this.document.estimate.getName().toUpperCase(), file));
                                                    navigationController.pushFragmentIfIdle(sendWorkplaceFragment);
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onVatClicked(final WorkplaceResultListTotalItemLayout totalLayout) {
            final String[] vatRates = {"6%", "21%"};
            Bundle bundle = new Bundle();
            bundle.putStringArray("Items", vatRates);
            ListScreen itemPickerFragment = new ListScreen();
            itemPickerFragment.setArguments(bundle);
            itemPickerFragment.setListener(new ListScreen.ListItemListener() {
                @Override
                public void onItemSelected(int index) {
                    String vat = vatRates[index];
                    ((TextView) ((WorkplaceResultListEstimateTotalItemLayout) totalLayout).getVatButton().findViewById(R.id.vatTextView)).setText(vat);
                    WorkplaceResultScreen.this.document.getFields().put("vat", vat);
                    ResultListAdapter.this.updateTotals((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
                }
            });
            WorkplaceResultScreen.this.getNavigationController().presentFragment(itemPickerFragment);
        }

        @Override
        public void onPdfClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            if (WorkplaceResultScreen.this.getNavigationController().checkStoragePermission()) {
                final NavigationController navigationController = WorkplaceResultScreen.this.getNavigationController();
                navigationController.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        PdfBuilder.buildDocument(WorkplaceResultScreen.this.getActivity(), WorkplaceResultScreen.this.document, new PdfBuilder.PdfSavedCallback() {
                            @Override
                            public void onSaved(final File file) {
                                navigationController.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file != null) {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("application/pdf");
                                            // This flag lets the receiving app read the shared
                                            // file.
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            // The file is passed as a content URI from
                                            // FileProvider under this authority, which has to
                                            // match the app's provider declaration for
                                            // getUriForFile to succeed.
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(WorkplaceResultScreen.this.getActivity(), "com.jaltenix.be.fileprovider", file));
                                            WorkplaceResultScreen.this.getActivity().startActivity(Intent.createChooser(intent, Localization.translate("txt_192")));
                                            // Records a share event under the estimate category.
                                            AccountManager.getInstance().sendEvent("Devis", "Partage", "Android", null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

        /**
         * Stores the product comment and switches the label between its empty and filled forms.
         */
        @Override
        public void onCommentTextChanged(final WorkplaceResultListItemLayout itemLayout, String text) {
            // The row position is the product index, as for every item handler; the label shows
            // one of two texts depending on whether the comment is blank.
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            ((CommentedProduct) WorkplaceResultScreen.this.document.getItems().get(positionForView)).setComment(text);
            ((WorkplaceResultListEstimateCompactItemLayout) itemLayout).getCommentTextView().setText(Localization.translateCase(text.trim().equals("") ? "txt_069" : "txt_070", false));
        }

        @Override
        public void onShareClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            if (WorkplaceResultScreen.this.loadedItems.containsAll(WorkplaceResultScreen.this.document.getItems()) && WorkplaceResultScreen.this.getNavigationController().checkStoragePermission()) {
                final NavigationController navigationController = WorkplaceResultScreen.this.getNavigationController();
                navigationController.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        PdfBuilder.buildDocument(WorkplaceResultScreen.this.getActivity(), WorkplaceResultScreen.this.document, new PdfBuilder.PdfSavedCallback() {
                            @Override
                            public void onSaved(final File file) {
                                navigationController.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file != null) {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("application/pdf");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(WorkplaceResultScreen.this.getActivity(), "com.jaltenix.be.fileprovider", file));
                                            WorkplaceResultScreen.this.getActivity().startActivity(Intent.createChooser(intent, Localization.translate("txt_192")));
                                            AccountManager.getInstance().sendEvent("Chantier", "Partage", "Android", null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onWorkplaceIdChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onClientLastnameChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onExpandClicked(WorkplaceResultListItemLayout itemLayout) {
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
            if (WorkplaceResultScreen.this.expandedItems.contains(product)) {
                WorkplaceResultScreen.this.expandedItems.remove(product);
            } else {
                WorkplaceResultScreen.this.expandedItems.add(product);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onDateClicked(final WorkplaceResultListTotalItemLayout totalLayout) {
            final Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            calendar.setTime((Date) WorkplaceResultScreen.this.document.getFields().get("date"));
            // MONTH is 0-based. The dialog opens on the stored date.
            final DatePickerDialog datePickerDialog = new DatePickerDialog(WorkplaceResultScreen.this.getActivity(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Days before the current moment cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(now.getTime());
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only year, month and day change; the time of day stays that of the stored
                    // date.
                    calendar.set(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth());
                    WorkplaceResultScreen.this.document.getFields().put("date", calendar.getTime());
                    // Shown with a two-digit day and month and a four-digit year, separated by
                    // slashes.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    ((TextView) ((WorkplaceResultListEstimateTotalItemLayout) totalLayout).getDateButton().findViewById(R.id.dateButtonTextView)).setText(simpleDateFormat.format(WorkplaceResultScreen.this.document.getFields().get("date")));
                }
            });
            datePickerDialog.show();
        }

        @Override
        public void onClientFirstnameChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onValidityDateClicked(final WorkplaceResultListTotalItemLayout totalLayout) {
            final Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            calendar.setTime((Date) WorkplaceResultScreen.this.document.getFields().get("validityDate"));
            final DatePickerDialog datePickerDialog = new DatePickerDialog(WorkplaceResultScreen.this.getActivity(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMinDate(now.getTime());
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    calendar.set(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth());
                    WorkplaceResultScreen.this.document.getFields().put("validityDate", calendar.getTime());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    ((TextView) ((WorkplaceResultListEstimateTotalItemLayout) totalLayout).getValidityDateButton().findViewById(R.id.deadlineButtonTextView)).setText(simpleDateFormat.format(WorkplaceResultScreen.this.document.getFields().get("validityDate")));
                }
            });
            datePickerDialog.show();
        }

        @Override
        public void onClientAddressChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onSignatureClicked(final WorkplaceResultListTotalItemLayout totalLayout) {
            WorkplaceResultScreen.this.getNavigationController().pickImage(NavigationController.ImageSource.PhotoLibrary, new NavigationController.BitmapCallback() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onBitmapPicked(Bitmap bitmap) {
                    ((WorkplaceResultListEstimateTotalItemLayout) totalLayout).getSignatureImageView().setImageDrawable(new BitmapDrawable(WorkplaceResultScreen.this.getActivity().getResources(), bitmap));
                    // The bitmap itself is stored, and getView rebuilds the image from it whenever
                    // the total row is redrawn.
                    WorkplaceResultScreen.this.document.getFields().put("signatureImage", bitmap);
                }
            });
        }

        @Override
        public void onClientAddress2Changed(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onSignatureImageClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            ((WorkplaceResultListEstimateTotalItemLayout) totalLayout).getSignatureImageView().setImageDrawable(null);
            WorkplaceResultScreen.this.document.getFields().put("signatureImage", null);
        }

        @Override
        public void onClientZipCodeChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowType rowType = getItem(position);
            switch (rowType) {
                case Item: {
                    // Item rows come first, so position is the product's index.
                    final Product product = WorkplaceResultScreen.this.document.getItems().get(position);
                    WorkplaceResultListItemLayout rowView;
                    if (WorkplaceResultScreen.this.document.isEstimateMode()) {
                        if (WorkplaceResultScreen.this.expandedItems.contains(product)) {
                            // A recycled view is reused only if its class is exactly the one
                            // needed; otherwise a new one is inflated, so a compact view is never
                            // reused as expanded or the reverse.
                            rowView = (WorkplaceResultListEstimateExpandedItemLayout) (convertView == null || !convertView.getClass().equals(WorkplaceResultListEstimateExpandedItemLayout.class) ? WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_result_list_estimate_expanded_item, null) : convertView);
                        } else {
                            rowView = (WorkplaceResultListEstimateCompactItemLayout) (convertView == null || !convertView.getClass().equals(WorkplaceResultListEstimateCompactItemLayout.class) ? WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_result_list_estimate_compact_item, null) : convertView);
                        }
                    } else {
                        rowView = (WorkplaceResultListItemLayout) (convertView == null || !convertView.getClass().equals(WorkplaceResultListItemLayout.class) ? WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_result_list_item, null) : convertView);
                    }
                    // The row position is stored as id so late callbacks can detect a recycled view
                    rowView.setId(position);
                    // This adapter handles the row's clicks and edits.
                    rowView.setListener(this);
                    // Everything is cleared first so a recycled row shows nothing of its previous
                    // product while the new details load.
                    rowView.getProductImageView().setImageDrawable(null);
                    rowView.getTitleView().setText(null);
                    rowView.getReferenceView().setText(null);
                    rowView.getSummaryView().setText(null);
                    rowView.getStockImageView().setImageDrawable(null);
                    // Estimate rows have no price view but an editable price text.
                    if (rowView.getPriceView() != null) {
                        rowView.getPriceView().setText(null);
                    } else {
                        ((WorkplaceResultListEstimateCompactItemLayout) rowView).getPriceText().setText(null);
                    }
                    rowView.getCountText().setText(null);
                    rowView.getTotalPriceView().setText(null);
                    final WorkplaceResultListItemLayout itemLayout = rowView;
                    // Runs at once for a loaded product, otherwise when the four lookups finish,
                    // possibly after this view has been recycled.
                    product.fetchDetails(new Runnable() {
                        @Override
                        public void run() {
                            // Recorded as loaded even when the row is stale, so the waits on
                            // loadedItems and the share and send checks can proceed.
                            if (!WorkplaceResultScreen.this.loadedItems.contains(product)) {
                                WorkplaceResultScreen.this.loadedItems.add(product);
                            }
                            // A different id means the view now shows another position; nothing is
                            // written to it.
                            if (itemLayout.getId() != position) {
                                return;
                            }
                            itemLayout.getProductImageView().setImageDrawable(null);
                            itemLayout.getTitleView().setText(product.getName());
                            itemLayout.getReferenceView().setText(Localization.translateClean("txt_151") + " : " + product.getReference());
                            itemLayout.getSummaryView().setText(product.getDescription());
                            // The stock icon is chosen from the stock status by
                            // ResultScreen.stockIcon.
                            itemLayout.getStockImageView().setImageDrawable(ResultScreen.stockIcon(ResultListAdapter.this.getContext(), product.getStockStatus()));
                            if (itemLayout.getPriceView() != null) {
                                itemLayout.getPriceView().setText(product.getPrice() + "€");
                            } else {
                                ((WorkplaceResultListEstimateCompactItemLayout) itemLayout).getPriceText().setText(product.getPrice() + "€");
                                ((WorkplaceResultListEstimateCompactItemLayout) itemLayout).getCommentTextView().setText(Localization.translateCase(((CommentedProduct) product).getComment().trim().equals("") ? "txt_069" : "txt_070", false));
                                // Only the expanded layout has the comment edit field, prefilled
                                // with the stored comment.
                                if (itemLayout instanceof WorkplaceResultListEstimateExpandedItemLayout) {
                                    ((WorkplaceResultListEstimateExpandedItemLayout) itemLayout).getCommentText().setText(((CommentedProduct) product).getComment());
                                }
                            }
                            itemLayout.getCountText().setText(product.getQuantity() + "");
                            float linePrice = 0.0f;
                            try {
                                // Example: quantity 3 at "2.50" gives 7.50€; an empty price gives
                                // 0.00€.
                                linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
                            // The photo follows the text; its callback checks the id again, since
                            // the view may have moved to another position during the download.
                            product.loadImage((Activity) ResultListAdapter.this.getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    if (itemLayout.getId() != position) {
                                        return;
                                    }
                                    itemLayout.getProductImageView().setImageDrawable(product.getImage());
                                }
                            });
                        }
                    });
                    return rowView;
                }
                case Total: {
                    // Estimate total row: every view is refilled from the fields map, so edits
                    // survive the row scrolling away and back.
                    if (WorkplaceResultScreen.this.document.isEstimateMode()) {
                        WorkplaceResultListTotalItemLayout totalRow;
                        // Reused only if the recycled view already is an estimate total view.
                        if (convertView instanceof WorkplaceResultListEstimateTotalItemLayout) {
                            totalRow = (WorkplaceResultListEstimateTotalItemLayout) convertView;
                        } else {
                            totalRow = (WorkplaceResultListEstimateTotalItemLayout) WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_result_list_estimate_total_item, null);
                        }
                        totalRow.setListener(this);
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        WorkplaceResultListEstimateTotalItemLayout estimateLayout = (WorkplaceResultListEstimateTotalItemLayout) totalRow;
                        Map<String, Object> fields = WorkplaceResultScreen.this.document.getFields();
                        estimateLayout.getEstimateIdText().setText((String) fields.get("estimateId"));
                        estimateLayout.getWorkplaceIdText().setText((String) fields.get("workplaceId"));
                        estimateLayout.getClientLastnameText().setText((String) fields.get("clientLastname"));
                        estimateLayout.getClientFirstnameText().setText((String) fields.get("clientFirstname"));
                        estimateLayout.getClientAddressText().setText((String) fields.get("clientAddress"));
                        estimateLayout.getClientAddress2Text().setText((String) fields.get("clientAddress2"));
                        estimateLayout.getClientZipCodeText().setText((String) fields.get("clientZipCode"));
                        estimateLayout.getClientCityText().setText((String) fields.get("clientCity"));
                        estimateLayout.getPlaceText().setText((String) fields.get("place"));
                        ((TextView) estimateLayout.getDateButton().findViewById(R.id.dateButtonTextView)).setText(dateFormat.format(fields.get("date")));
                        estimateLayout.getPaymentText().setText((String) fields.get("payment"));
                        ((TextView) estimateLayout.getValidityDateButton().findViewById(R.id.deadlineButtonTextView)).setText(dateFormat.format(fields.get("validityDate")));
                        estimateLayout.getSignatureText().setText((String) fields.get("signature"));
                        estimateLayout.getReductionPriceTitleText().setText((String) fields.get("reductionPriceTitle"));
                        float reductionPrice = 0.0f;
                        try {
                            // An empty reduction parses as an error and shows as 0.00€.
                            reductionPrice = Float.parseFloat((String) fields.get("reductionPrice"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        estimateLayout.getReductionPriceText().setText(String.format(Locale.US, "%.02f€", reductionPrice));
                        ((TextView) estimateLayout.getVatButton().findViewById(R.id.vatTextView)).setText((String) fields.get("vat"));
                        Bitmap bitmap = (Bitmap) fields.get("signatureImage");
                        BitmapDrawable bitmapDrawable = bitmap != null ? new BitmapDrawable(WorkplaceResultScreen.this.getActivity().getResources(), bitmap) : null;
                        estimateLayout.getSignatureImageView().setImageDrawable(bitmapDrawable);
                        // Re-attaches the extra-line views to this row before the totals are
                        // computed, as updateTotals reads their stored prices.
                        layoutOtherItems(estimateLayout);
                        updateTotals(estimateLayout);
                        return totalRow;
                    }
                    // Plain total row, reused only if the recycled view is a total layout.
                    final WorkplaceResultListTotalItemLayout totalLayout = (WorkplaceResultListTotalItemLayout) (!(convertView instanceof WorkplaceResultListTotalItemLayout) ? WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_result_list_total_item, null) : convertView);
                    totalLayout.setListener(this);
                    // Stays blank until every product has loaded.
                    totalLayout.getTotalPriceView().setText("");
                    // Taken here: once the user has left the screen, getActivity gives null.
                    final Activity activity = WorkplaceResultScreen.this.getActivity();
                    // Waits for every product's details before showing the total
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A copy of the products, which a delete may change meanwhile
                                while (!WorkplaceResultScreen.this.loadedItems.containsAll(new ArrayList<>(WorkplaceResultScreen.this.document.getItems()))) {
                                    Thread.sleep(250L);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped when the total row is below the visible area;
                                    // getView starts the wait again when it scrolls back in.
                                    if (WorkplaceResultScreen.this.listView.getLastVisiblePosition() < position) {
                                        return;
                                    }
                                    // Same sum as refreshTotalRow, price times quantity, with
                                    // unparseable prices adding nothing.
                                    float total = 0.0f;
                                    for (Product product : WorkplaceResultScreen.this.document.getItems()) {
                                        try {
                                            total += Float.parseFloat(product.getPrice()) * product.quantity;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    totalLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", total));
                                }
                            });
                        }
                    }).start();
                    return totalLayout;
                }
                default:
                    // Only two row types exist and both cases return, so this is not reached.
                    return null;
            }
        }

        @Override
        public void onAddOtherClicked(WorkplaceResultListTotalItemLayout totalLayout) {
            WorkplaceEstimateOtherLayout otherLayout = (WorkplaceEstimateOtherLayout) WorkplaceResultScreen.this.getActivity().getLayoutInflater().inflate(R.layout.workplace_estimate_other, null);
            otherLayout.setListener(this);
            otherLayout.getPriceText().setText("0.00€");
            HashMap other = new HashMap();
            other.put("layout", otherLayout);
            other.put("title", "");
            other.put("price", "");
            ((List) WorkplaceResultScreen.this.document.getFields().get("other")).add(other);
            layoutOtherItems((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onClientCityChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onPlaceChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onPaymentChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onSignatureChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onReductionPriceTitleChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            saveEstimateFields((WorkplaceResultListEstimateTotalItemLayout) totalLayout);
        }

        @Override
        public void onReductionPriceChanged(WorkplaceResultListTotalItemLayout totalLayout, String text) {
            WorkplaceResultListEstimateTotalItemLayout estimateLayout = (WorkplaceResultListEstimateTotalItemLayout) totalLayout;
            saveEstimateFields(estimateLayout);
            updateTotals(estimateLayout);
        }

        /**
         * Shows four figures in turn: the product subtotal, plus extra lines, minus the reduction,
         * times VAT. Example: products 100, extras 20, reduction 10 and vat 6% show 100.00€,
         * 120.00€, 110.00€ and 116.60€.
         */
        void updateTotals(WorkplaceResultListEstimateTotalItemLayout estimateLayout) {
            float total = 0.0f;
            for (Product product : WorkplaceResultScreen.this.document.getItems()) {
                float price = 0.0f;
                try {
                    price = Float.parseFloat(product.getPrice());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // An unparseable price counts as 0 for that product.
                total += product.getQuantity() * price;
            }
            estimateLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", total));
            for (Map<String, Object> other : (List<Map<String, Object>>) WorkplaceResultScreen.this.document.getFields().get("other")) {
                float otherPrice = 0.0f;
                try {
                    otherPrice = Float.parseFloat((String) other.get("price"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The running total now includes the extra lines and is shown as the second
                // figure.
                total += otherPrice;
            }
            estimateLayout.getOtherPriceView().setText(String.format(Locale.US, "%.02f€", total));
            float reductionPrice = 0.0f;
            try {
                reductionPrice = Float.parseFloat((String) WorkplaceResultScreen.this.document.getFields().get("reductionPrice"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            float reducedTotal = total - reductionPrice;
            estimateLayout.getReductionPriceView().setText(String.format(Locale.US, "%.02f€", reducedTotal));
            // Only these two rates are known; the vat field has to hold one of these keys for the
            // multiplier lookup below.
            HashMap vatMultipliers = new HashMap();
            vatMultipliers.put("6%", 1.06f);
            vatMultipliers.put("21%", 1.21f);
            estimateLayout.getPriceView().setText(String.format(Locale.US, "%.02f€", reducedTotal * ((Float) vatMultipliers.get(WorkplaceResultScreen.this.document.getFields().get("vat"))).floatValue()));
        }

        @Override
        public void onPlusClicked(final WorkplaceResultListItemLayout itemLayout) {
            int positionForView = WorkplaceResultScreen.this.listView.getPositionForView(itemLayout);
            Product product = WorkplaceResultScreen.this.document.getItems().get(positionForView);
            product.quantity++;
            if (!WorkplaceResultScreen.this.document.isEstimateMode()) {
                WorkplaceResultScreen.this.document.getEstimate().setCount(product.getReference(), product.getQuantity());
            }
            itemLayout.getCountText().setText(product.quantity + "");
            float linePrice = 0.0f;
            try {
                linePrice = product.getQuantity() * Float.parseFloat(product.getPrice());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            itemLayout.getTotalPriceView().setText(String.format(Locale.US, "%.02f€", linePrice));
            refreshTotalRow();
        }
    }

    /**
     * Item rows precede the single Total row; all Item rows are equal values, told apart only by
     * position.
     */
    enum RowType {
        Item,
        Total
    }

    // Loads the details of every product, then opens the list again as an estimate
    void loadThenReopen() {
        // The overlay stays up until every product has loaded and the estimate screen is pushed.
        final NavigationController navigationController = getNavigationController();
        navigationController.showWaitOverlay(new Runnable() {
            @Override
            public void run() {
                // Only products not yet in loadedItems are fetched; each is added when its four
                // lookups finish.
                for (final Product product : WorkplaceResultScreen.this.document.getItems()) {
                    if (!WorkplaceResultScreen.this.loadedItems.contains(product)) {
                        product.fetchDetails(new Runnable() {
                            @Override
                            public void run() {
                                if (!WorkplaceResultScreen.this.loadedItems.contains(product)) {
                                    WorkplaceResultScreen.this.loadedItems.add(product);
                                }
                            }
                        });
                    }
                }
                // Taken here: once the user has left the screen, getActivity gives null.
                final Activity activity = WorkplaceResultScreen.this.getActivity();
                // Polls every 250 ms off the UI thread; an interrupt ends the wait early and the
                // estimate opens anyway.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!WorkplaceResultScreen.this.loadedItems.containsAll(WorkplaceResultScreen.this.document.getItems())) {
                                Thread.sleep(250L);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigationController.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        WorkplaceResultScreen workplaceResultScreen = new WorkplaceResultScreen();
                                        // The new screen gets estimate-mode copies of the
                                        // products; as the copies keep the loaded flag, its rows
                                        // fill without new lookups.
                                        workplaceResultScreen.setDocument(new EstimateDocument(WorkplaceResultScreen.this.document.getEstimate(), WorkplaceResultScreen.this.document.getItems(), true));
                                        navigationController.pushFragmentIfIdle(workplaceResultScreen);
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.workplace_result_screen;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            AccountManager account = AccountManager.getInstance();
            for (String field : new String[]{account.getCountry(), account.getCity(), account.getAddress(), account.getMobile()}) {
                if (field.equals("")) {
                    return;
                }
            }
            loadThenReopen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored by the system without its document, the screen has nothing to show.
        if (this.document == null) {
            return null;
        }
        // Records a screen view under this analytics name.
        AccountManager.getInstance().sendScreen("Fiche chantier");
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setTitleView((TextView) rootView.findViewById(R.id.titleView));
        setListView((ListView) rootView.findViewById(R.id.listView));
        this.titleView.setText(Localization.translateCase("txt_152", false) + " " + this.document.getEstimate().getName().toUpperCase());
        List<Worksite> worksites = WorksiteManager.getInstance().getWorksites();
        // When the worksite list is known and no longer holds this worksite, the screen closes
        // itself after half a second and no adapter is set.
        if (worksites != null && !worksites.contains(this.document.getEstimate())) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WorkplaceResultScreen.this.getNavigationController().popCurrentFragment();
                }
            }, 500L);
            return rootView;
        }
        ArrayList rowTypes = new ArrayList();
        for (Product product : this.document.getItems()) {
            rowTypes.add(RowType.Item);
        }
        // An empty product list gets no Total row, so the list shows nothing.
        if (this.document.getItems().size() > 0) {
            rowTypes.add(RowType.Total);
        }
        // Created only once per fragment, so loaded and expanded products survive the view being
        // rebuilt.
        if (this.loadedItems == null) {
            this.loadedItems = new ArrayList();
        }
        if (this.expandedItems == null) {
            this.expandedItems = new ArrayList();
        }
        // Each row's views are wired to this adapter in getView.
        this.listView.setAdapter(new ResultListAdapter(getActivity(), 0, rowTypes));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps on the Total row, whose position is past the products, are ignored.
                if (position >= WorkplaceResultScreen.this.document.getItems().size()) {
                    return;
                }
                final NavigationController navigationController = WorkplaceResultScreen.this.getNavigationController();
                navigationController.showWaitOverlay(new Runnable() {
                    @Override
                    public void run() {
                        final Product product = WorkplaceResultScreen.this.document.getItems().get(position);
                        // Only the tapped product's record is fetched before opening; the records
                        // for the others are made without fetching.
                        final ProductLoader.ProductRecord productRecord = new ProductLoader.ProductRecord(product);
                        productRecord.fetchData(new Runnable() {
                            @Override
                            public void run() {
                                navigationController.hideWaitOverlay(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecordsScreen recordsScreen = new RecordsScreen();
                                        ArrayList records = new ArrayList();
                                        for (Product item : WorkplaceResultScreen.this.document.getItems()) {
                                            records.add(item == product ? productRecord : new ProductLoader.ProductRecord(item));
                                        }
                                        // The records screen opens at the tapped position, over
                                        // one record per product in list order.
                                        recordsScreen.setState(new RecordsScreen.RecordsState(records, position));
                                        navigationController.pushFragmentIfIdle(recordsScreen);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        return rootView;
    }
}
