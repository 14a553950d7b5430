/*
 * Shows a bill preview with a send row and uploads the bill with the amount entered in the preview
 * row. If no page list was set, it uploads the single bill image. If pages were set, as
 * LoyaltyPointsScreen does when several images are picked, buildPdf first renders each page bitmap
 * into an A4 PDF, saves it, and the save callback uploads the file. The amount reaches the screen
 * through onTotalChanged and is read in onSend. The server's answer becomes a dialog: on success
 * it shows an estimated points award, and closing it pops back past the loyalty screens.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class LoyaltyBillScreen extends BaseFragment {

    /**
     * Image shown in the Bill row and uploaded when pages is null. The Bill row reads its size, so
     * it must be set before the list lays that row out.
     */
    Bitmap billImage;

    public void setBillImage(Bitmap billImage) {
        this.billImage = billImage;
    }

    /**
     * Row kinds of the list, shown in the order Bill then Main.
     */
    enum BillItemType {
        Bill,
        Main
    }

    ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Null selects the single-image upload. Non-null selects the PDF path, which also needs
     * storage permission in onSend.
     */
    List<Bitmap> pages;

    /**
     * Builds an inflated 260x370 dp layout for each page and attaches it to pdf_container so it
     * gets laid out. Each layout's one-shot global layout listener draws it into its own PDF page.
     * When the last page is finished, the document is saved through PdfBuilder and the callback
     * gets the file. Drawing happens asynchronously, after buildPdf has returned.
     */
    void buildPdf(final PdfBuilder.PdfSavedCallback pdfSavedCallback) {
        final List<RelativeLayout> layouts = new ArrayList<>();
        final NavigationController controller = getNavigationController();
        final Resources resources = controller.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final LayoutInflater inflater = controller.getLayoutInflater();
        Bitmap image;
        RelativeLayout layout = null;
        for (Bitmap page : pages) {
            layout = (RelativeLayout) inflater.inflate(R.layout.loyalty_bill_pdf_page, null);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, displayMetrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370, displayMetrics)));
            layouts.add(layout);
            image = page;
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, displayMetrics);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370, displayMetrics);
            // Fits the bitmap inside the page box and keeps its aspect ratio; smaller images are
            // never enlarged. At density 2 the box is 520x740 px. A 1000x1000 image has ratio 1.0,
            // so it becomes 520x520. An 800x2000 image has ratio 0.4, so width 520 would give
            // height 1300; that is capped at 740 and the width becomes 296.
            if (image.getWidth() > width || image.getHeight() > height) {
                float ratio = image.getWidth() / (float) image.getHeight();
                int targetWidth = width;
                int targetHeight = (int) (targetWidth / ratio);
                if (targetHeight > height) {
                    targetHeight = height;
                    targetWidth = (int) (targetHeight * ratio);
                }
                image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
            }
            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            imageView.setImageDrawable(new BitmapDrawable(getNavigationController().getResources(), image));
        }
        // Pages are added to this container only so they get measured and laid out; each is
        // removed again after drawing.
        final RelativeLayout pdfContainer = (RelativeLayout) getNavigationController().findViewById(R.id.pdf_container);
        final String fileName = Localization.translate("txt_182");

        // layout holds the last page's layout, but every page uses the same 260x370 dp params. The
        // resolution maps that pixel size onto A4 inches: at density 2, 520/8.267 ≈ 62 dpi and
        // 740/11.692 ≈ 63 dpi.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        float horizontalDpi = layoutParams.width / 8.267f; // 8.3" wide
        float verticalDpi = layoutParams.height / 11.692f; // 11.7" tall
        PrintAttributes printAttrs = new PrintAttributes.Builder().
                setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                setResolution(new PrintAttributes.Resolution("Rid", "Custom", (int) horizontalDpi, (int) verticalDpi)).
                build();
        // Pages of this document have A4 size in PDF points, about 595 by 842, and that is the
        // canvas size used when drawing below.
        final PrintedPdfDocument document = new PrintedPdfDocument(getNavigationController(), printAttrs);
        final List<RelativeLayout> renderedLayouts = new ArrayList<>();
        // Each listener is registered before its layout is added to the container, so the layout
        // pass triggered by addView is not missed.
        for (final RelativeLayout pageLayout : layouts) {
            ViewTreeObserver viewTreeObserver = pageLayout.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener listener;
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed first so later layout passes do not draw this page again or start a
                    // second PDF page for it.
                    pageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The page number is the layout's index in layouts. Each listener starts and
                    // finishes its page within one call on the UI thread, so only one page is ever
                    // open at a time, as PdfDocument requires.
                    PdfDocument.Page page = document.startPage(layouts.indexOf(pageLayout));

                    Canvas canvas = page.getCanvas();

                    // Stretches the dp-sized layout to fill the canvas, scaling each axis
                    // separately. With 520x740 px at density 2, that is about 595/520 ≈ 1.14
                    // horizontally and 842/740 ≈ 1.14 vertically.
                    float pageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, displayMetrics);
                    float scale = canvas.getWidth() / pageWidth;
                    float pageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370, displayMetrics);
                    float scaleHeight = canvas.getHeight() / pageHeight;

                    // save and restore keep the scale from carrying over past this page's drawing.
                    canvas.save();
                    canvas.scale(scale, scaleHeight);

                    pageLayout.draw(canvas);
                    canvas.restore();

                    document.finishPage(page);
                    pdfContainer.removeView(pageLayout);

                    renderedLayouts.add(pageLayout);
                    // The document is saved only once, after every inflated layout has been drawn,
                    // whatever order the listeners fire in.
                    if (renderedLayouts.containsAll(layouts))
                        PdfBuilder.saveToDownloads(fileName, document, pdfSavedCallback);
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(listener);
            pdfContainer.addView(pageLayout, pageLayout.getLayoutParams());
            pageLayout.invalidate();
        }
    }

    /**
     * Last total reported by the Bill row; it stays null until the row reports one.
     */
    String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPages(List<Bitmap> pages) {
        this.pages = pages;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.loyalty_bill_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Programme Fidélité : Votre facture");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setListView((ListView) view.findViewById(R.id.listView));

        listView.setAdapter(new BillListAdapter(getNavigationController(), 0, new LoyaltyBillScreen.BillItemType[] {
                LoyaltyBillScreen.BillItemType.Bill,
                LoyaltyBillScreen.BillItemType.Main
        }));

        return view;
    }

    /**
     * Binds the two rows. The Bill row reports total changes into amount, and the Main row's send
     * triggers the upload.
     */
    class BillListAdapter extends BaseListAdapter<BillItemType> implements LoyaltyBillListItemLayout.Listener, LoyaltyBillListMainItemLayout.Listener {

        public BillListAdapter(Context context, int resource, BillItemType[] objects) {
            super(context, resource, objects);
        }

        @Override
        public void onTotalChanged(LoyaltyBillListItemLayout layout, String total) {
            setAmount(total);
        }

        @Override
        public void onSend(LoyaltyBillListMainItemLayout layout) {
            // The PDF path saves to Downloads, so it stops here when checkStoragePermission
            // returns false. The image path skips the check.
            if (pages != null && !getNavigationController().checkStoragePermission())
                return;
            // Commas become dots so Double.parseDouble later accepts decimal totals, e.g. "12,50"
            // becomes "12.50". A missing amount is sent as an empty string.
            final String lastAmount;
            if (amount != null)
                lastAmount = amount.replace(",", ".");
            else
                lastAmount = "";
            final ApiClient.Callback callback = new ApiClient.Callback() {

                @Override
                public void onResult(String what, final Object data, final int status) {
                    navigationController.hideWaitOverlay(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogFragment.AlertDialogBuilder builder = null;
                            try {
                                builder = new AlertDialogFragment.AlertDialogBuilder(getContext());
                            } catch (AlertDialogFragment.AlertHostException ex) {
                                ex.printStackTrace();
                                return;
                            }
                            // Success needs HTTP 200 and a Map body whose "status" is "ok". A
                            // non-Map body, a null body or a missing status all count as failure.
                            boolean success = status == 200;
                            if (success) {
                                if (data != null && data instanceof Map) {
                                    Map dataDict = (Map) data;
                                    String statusText = (String) dataDict.get("status");
                                    success = statusText != null;
                                    if (success)
                                        success = statusText.equals("ok");
                                }
                                else
                                    success = false;
                            }
                            if (success) {
                                // If parsing fails, for example on the empty string, value stays
                                // 0. That gives 0 points and the no-points message.
                                double value = 0;
                                try {
                                    value = Double.parseDouble(lastAmount);
                                } catch (Exception e)
                                {
                                }
                                // The estimated award is 5% of the amount, truncated: 59.90 gives
                                // 2.995, so 2 points; 19.99 gives 0.
                                int points = (int) (0.05 * value);
                                // The points word uses the plural key only when points is greater
                                // than 1.
                                builder.setTitle(Localization.translate("txt_333"))
                                        .setDescription(points > 0 ? Localization.translateWithArg("txt_095", points + " " + Localization.translateCase(points > 1 ? "txt_119" : "txt_118", true)) : Localization.translate("txt_120"))
                                        .setCancelButton(Localization.translate("txt_143"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Walks the fragment stack from the top down,
                                                // skipping every loyalty flow screen, and pops back
                                                // to the first other fragment. If none is found,
                                                // null is passed to popFragment.
                                                NavigationController controller = getNavigationController();
                                                Stack<BaseFragment> stack = controller.getFragmentStack();
                                                BaseFragment lastFragment = null;
                                                for (ListIterator<BaseFragment> it = stack.listIterator(stack.size()); it.hasPrevious(); ) {
                                                    BaseFragment fragment = it.previous();
                                                    if (fragment instanceof LoyaltyBillScreen
                                                            || fragment instanceof LoyaltyPointsScreen
                                                            || fragment instanceof LoyaltyResultOkScreen
                                                            || fragment instanceof LoyaltyNotEnoughPointsScreen
                                                            || fragment instanceof LoyaltyBasketScreen
                                                            || fragment instanceof LoyaltyBasketSendFragment
                                                            || fragment instanceof LoyaltyBasketWorkplaceFragment)
                                                        continue;
                                                    lastFragment = fragment;
                                                    break;
                                                }
                                                controller.popFragment(lastFragment);
                                            }
                                        });
                            }
                            else
                                builder.setTitle(Localization.translate("txt_102"))
                                        .setDescription(Localization.translate("txt_111"))
                                        .setCancelButton(Localization.translate("txt_142"), null);
                            builder.show();
                        }
                    });
                }
            };
            // The wait overlay stays up through the PDF build and upload. The callback hides it
            // before showing the result dialog.
            getNavigationController().showWaitOverlay(new Runnable() {
                @Override
                public void run() {
                    if (pages != null)
                        buildPdf(new PdfBuilder.PdfSavedCallback() {
                            @Override
                            public void onSaved(File file) {
                                ApiClient.getInstance().uploadInvoicePdf(file, lastAmount, callback);
                            }
                        });
                    else
                        ApiClient.getInstance().uploadInvoiceImage(billImage, lastAmount, callback);
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LoyaltyBillScreen.BillItemType type = getItem(position);
            final NavigationController controller = getNavigationController();
            switch (type) {
                case Bill:
                    // A recycled Bill row is returned as is, without rescaling or rebinding its
                    // image.
                    if (convertView != null
                            && convertView instanceof LoyaltyBillListItemLayout)
                        return convertView;
                    final LoyaltyBillListItemLayout itemLayout = (LoyaltyBillListItemLayout) controller.
                            getLayoutInflater().inflate(R.layout.loyalty_bill_list_item, null);
                    itemLayout.setListener(BillListAdapter.this);
                    // Deferred with post so itemLayout.getWidth is read after inflation, when the
                    // row has a width.
                    itemLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap image = billImage;
                            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                            // The bounds are the row width minus 40 dp by 278 dp, and the image is
                            // fitted with the same aspect-preserving rule as buildPdf.
                            int width = itemLayout.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
                            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 278, displayMetrics);
                            if (image.getWidth() > width || image.getHeight() > height) {
                                float ratio = image.getWidth() / (float) image.getHeight();
                                int targetWidth = width;
                                int targetHeight = (int) (targetWidth / ratio);
                                if (targetHeight > height) {
                                    targetHeight = height;
                                    targetWidth = (int) (targetHeight * ratio);
                                }
                                image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
                            }
                            itemLayout.getBillImageView().setImageBitmap(image);
                        }
                    });
                    return itemLayout;
                case Main:
                    if (convertView != null
                            && convertView instanceof LoyaltyBillListMainItemLayout)
                        return convertView;
                    final LoyaltyBillListMainItemLayout mainItemLayout = (LoyaltyBillListMainItemLayout) controller.
                            getLayoutInflater().inflate(R.layout.loyalty_bill_list_main_item, null);
                    mainItemLayout.setListener(BillListAdapter.this);
                    return mainItemLayout;
            }
            // Reached only if the item type matches neither case.
            return null;
        }
    }
}
