/*
 * Drives product features end to end against the test server: text and barcode search,
 * suggestions, family browsing, product records with their pages, photos and documents,
 * favourites, and retailer calls. Most tests sign in as the premium account, search or browse to a
 * ResultScreen, wait until its rows are loaded, then open a RecordsScreen whose pager shows one
 * record at a time. Helpers such as recordList, recordShown and recordRow find the current page's
 * list view and scroll it to reach a row type. holdRequests redirects Robolectric's AsyncTask
 * executor into a list so a test can choose when and in what order server answers arrive;
 * releaseRequests undoes that after every test.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.jaltenix.be.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products (jobs 12-22): search, scan, families, records, documents, favourites, calling a retailer. */
public class ProductsTest extends UiTestBase {
    /**
     * The premium account's login, also used to query the server's favourites in the favourite
     * tests.
     */
    static final String MARC = "marc.dubois@elec-dubois.be";

    /** Signs in as the premium user and closes the day's advert. */
    void signInAndCloseAdvert() {
        signInAndCloseAdvert(MARC, "Premium123");
    }

    /** Holds the app's server requests, as a slow network would, until the test runs them. */
    List<Runnable> holdRequests() {
        // Every AsyncTask started after this point is appended here instead of running, so a test
        // can run them later, skip some, or run them in reverse order.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    @After
    public void releaseRequests() {
        // Clears the executor override after every test, including tests that never called
        // holdRequests; a test may also call it early to let new tasks run normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Types into the home screen's search dialog and closes it with Done. */
    void enterSearchText(String text) {
        click(R.id.referenceFieldButton);
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getView() != null);
        EditText field = AutoCompleteFragment.getInstance().getView().findViewById(R.id.editText);
        field.setText(text);
        // The editor action is what closes the dialog; the wait below relies on the fragment's
        // static instance going back to null once it is gone.
        field.onEditorAction(6);
        waitUntil(() -> AutoCompleteFragment.getInstance() == null);
    }

    /** Searches from the home screen and waits for the result list with its rows loaded. */
    ResultScreen search(String text) {
        enterSearchText(text);
        // The search starts from the home screen's reference button, so callers must be on
        // HomeScreen before calling search.
        click(R.id.referenceButton);
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        return (ResultScreen) top();
    }

    /**
     * True only when every product has finished loading and has an image; an empty result list
     * counts as loaded at once, so a wait on it passes immediately.
     */
    static boolean rowsLoaded(ResultScreen screen) {
        for (ResultScreen.Product product : screen.results.getProducts()) {
            if (!product.isReady() || product.getProductImage() == null) return false;
        }
        return true;
    }

    static ResultListItemLayout row(ResultScreen screen, int position) {
        // getChildAt indexes visible child views, not adapter positions, so position matches the
        // adapter only while the list is scrolled to the top.
        return (ResultListItemLayout) screen.listView.getChildAt(position);
    }

    /** The product list of the records screen's current page, once that record is loaded and shown. */
    ListView recordList() {
        // Returns null while another screen is on top or a transition runs, so the callers that
        // wait on it keep polling.
        if (!(top() instanceof RecordsScreen) || app.transitioning) return null;
        RecordsScreen screen = (RecordsScreen) top();
        // The record the pager is on is looked up by index in the screen's state, and its title is
        // used to find which child page shows it.
        ProductLoader.ProductRecord record = screen.state.getRecords().get(screen.pager.getCurrentItem());
        // The pager keeps neighbouring pages as children too, and their child index is not the
        // page index, so the page is found by its title instead of by position.
        for (int i = 0; i < screen.pager.getChildCount(); i++) {
            View page = screen.pager.getChildAt(i);
            TextView title = page.findViewById(R.id.titleView);
            // The page title shows title and subtitle joined by one space; a page whose title does
            // not match yet, such as one still loading, is skipped.
            if (title != null && title.getText().toString().equals(record.getTitle() + " " + record.getSubtitle()))
                return page.findViewById(R.id.listView);
        }
        return null;
    }

    boolean recordShown(String reference) {
        // Requires recordList first, so a match also means the page's list view is on screen and
        // ready for recordRow.
        return recordList() != null && ((RecordsScreen) top()).state.getRecords().get(((RecordsScreen) top()).pager.getCurrentItem()).getId().equals(reference);
    }

    /** A row of the shown record, scrolling the list to it. */
    @SuppressWarnings("unchecked")
    <T> T recordRow(Class<T> type) {
        // Only call once recordShown is true: recordList returns null otherwise and the loop below
        // would fail on it.
        ListView list = recordList();
        // Two passes: first the rows already laid out, then again after jumping to the last row,
        // because the list only creates views for visible rows.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (type.isInstance(list.getChildAt(i))) return (T) list.getChildAt(i);
            }
            list.setSelection(list.getCount() - 1);
            // Lets the list lay out its new rows before the second pass looks for them.
            settle(300);
        }
        // Both passes failed, so the current record has no row of that type in its list.
        throw new AssertionError("no row " + type.getSimpleName());
    }

    @Test
    public void suggestionOpensItsRecord() {
        signInAndCloseAdvert();
        click(R.id.referenceFieldButton);
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getView() != null);
        ((EditText) AutoCompleteFragment.getInstance().getView().findViewById(R.id.editText)).setText("ampoule");
        ListView list = AutoCompleteFragment.getInstance().getView().findViewById(R.id.listView);
        // Setting the text alone triggers the suggestion request; the wait lasts until the adapter
        // holds two entries.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("AMPOULE LED GU10 5W faisceau 36\u00b0", list.getAdapter().getItem(1));
        // Taps the second suggestion; the record it opens is known by its reference rather than by
        // the text shown.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitUntil(() -> recordShown("LMP-GU10"));
    }

    @Test
    public void suggestionsFollowTheTextTypedWhileARequestRuns() {
        signInAndCloseAdvert();
        click(R.id.referenceFieldButton);
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getView() != null);
        EditText field = AutoCompleteFragment.getInstance().getView().findViewById(R.id.editText);
        ListView list = AutoCompleteFragment.getInstance().getView().findViewById(R.id.listView);
        List<Runnable> requests = holdRequests();
        field.setText("amp");
        // Two requests are now held: one for "amp" and a newer one for "ampoule gu10".
        field.setText("ampoule gu10");
        // The newest request is answered first.
        while (!requests.isEmpty()) {
            // Removing from the end runs the newest request first, so the answer for the older,
            // shorter text arrives last.
            requests.remove(requests.size() - 1).run();
            // Lets the main thread handle each answer before the next one runs.
            settle(300);
        }
        // A single suggestion shows that the late answer for "amp" did not replace the list for
        // the text typed last.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("AMPOULE LED GU10 5W faisceau 36\u00b0", list.getAdapter().getItem(0));
    }

    @Test
    public void searchesByEanThenReferenceThenName() {
        signInAndCloseAdvert();
        // A 13-digit code is searched as an EAN, which gives its own title and exactly one row.
        ResultScreen screen = search("5412345000013");
        assertEquals(Localization.translateCaseClean("txt_173", false) + " : 5412345000013", screen.titleView.getText().toString());
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("SPOT GU10", row(screen, 0).getTitleView().getText().toString());
        // Both the product image and the stock image must be set for a fully loaded row.
        assertNotNull(row(screen, 0).getProductImageView().getDrawable());
        assertNotNull(row(screen, 0).getStockImageView().getDrawable());
        // Goes back to HomeScreen because search() starts from the home screen's buttons.
        app.onBackPressed();
        waitUntil(() -> top() instanceof HomeScreen);

        // The title shows the typed text in upper case, so "spt" appears as SPT.
        screen = search("spt");
        assertEquals(Localization.translateClean("txt_151") + " : SPT", screen.titleView.getText().toString());
        assertEquals(2, screen.listView.getAdapter().getCount());
        app.onBackPressed();
        waitUntil(() -> top() instanceof HomeScreen);

        // The third kind of search matches on the product name; only its first result's reference
        // is checked.
        screen = search("interrupteur");
        assertEquals(Localization.translateCaseClean("txt_040", false) + " : INTERRUPTEUR", screen.titleView.getText().toString());
        assertEquals("INT-VV", screen.results.getProducts().get(0).getReference());
    }

    @Test
    public void searchAlertsOnEmptyTextAndOnNothingFound() {
        signInAndCloseAdvert();
        // Nothing has been typed yet, so the button raises an alert instead of searching.
        click(R.id.referenceButton);
        assertEquals(Localization.translate("txt_106"), alertText());
        // Dismisses the first alert before typing, so the next alertText reads the new one.
        answerAlert(false);
        enterSearchText("zzz");
        click(R.id.referenceButton);
        assertEquals(Localization.translate("txt_105"), alertText());
        // Finding nothing keeps the home screen on top instead of opening an empty ResultScreen.
        assertTrue(top() instanceof HomeScreen);
    }

    /** Grants the camera, opens the scanner and waits until it scans. */
    BarcodeScannerFragment openScanner() {
        // Granting the permission before the tap makes the button open the scanner directly
        // instead of asking for the camera.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.eanButton);
        // Waits until the scanner is actually scanning, so previewSize and camera are set before a
        // frame is sent.
        waitUntil(() -> top() instanceof BarcodeScannerFragment && ((BarcodeScannerFragment) top()).isScanning());
        return (BarcodeScannerFragment) top();
    }

    @Test
    public void scannedBarcodeRunsTheSearch() {
        signInAndCloseAdvert();
        // Without the camera permission this tap only requests it and stays on HomeScreen.
        click(R.id.eanButton);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(top() instanceof HomeScreen);
        BarcodeScannerFragment scanner = openScanner();
        int width = scanner.previewSize.width, height = scanner.previewSize.height;
        // An NV21 preview frame: the printed code as luma, neutral chroma.
        BitMatrix code = new EAN13Writer().encode("5412345000037", BarcodeFormat.EAN_13, width, height);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter
        // resolution, half a byte per pixel; a 4 by 2 preview gives 8 luma bytes plus 4 chroma
        // bytes, 12 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            // Only the luma plane is written, dark bars as 0 and light space as 255; the chroma
            // bytes keep the 128 fill.
            for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        // Feeds the frame through the preview callback the scanner registered on the camera, as a
        // real preview would.
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        assertEquals("LMP-E27", ((ResultScreen) top()).results.getProducts().get(0).getReference());
    }

    @Test
    public void scansFromACameraThatGivesRgb565Frames() {
        // Robolectric keeps one set of parameters per camera id: the back camera offers RGB_565.
        Camera.Parameters params = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters();
        String offered = params.get("preview-format-values");
        // Prepending rgb565 puts it first among the formats the back camera reports, so the
        // scanner has to handle a non-NV21 frame.
        params.set("preview-format-values", "rgb565," + offered);
        try {
            signInAndCloseAdvert();
            BarcodeScannerFragment scanner = openScanner();
            int width = scanner.previewSize.width, height = scanner.previewSize.height;
            // An RGB_565 frame, two bytes a pixel: black or white.
            BitMatrix code = new EAN13Writer().encode("5412345000013", BarcodeFormat.EAN_13, width, height);
            // RGB_565 takes two bytes per pixel, so the frame is twice the pixel count.
            byte[] frame = new byte[width * height * 2];
            // Writing the same value to both bytes of a pixel gives 0x0000 for black or 0xFFFF for
            // white; the linear index i maps to x = i % width and y = i / width, so with width 4,
            // i = 6 is x 2, y 1 and fills bytes 12 and 13.
            for (int i = 0; i < width * height; i++) frame[2 * i] = frame[2 * i + 1] = (byte) (code.get(i % width, i / width) ? 0 : 255);
            shadowOf(scanner.camera).invokePreviewCallback(frame);
            waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
            assertEquals("SPT-100", ((ResultScreen) top()).results.getProducts().get(0).getReference());
        } finally {
            // Restores the camera's shared parameters even if the test fails, so later tests see
            // the original formats.
            params.set("preview-format-values", offered);
        }
    }

    /** A back camera that opens only once the test lets it, as a slow one does. */
    @Implements(Camera.class)
    public static class SlowCamera extends ShadowCamera {
        /**
         * Its count of one is static: after the first countDown every later open in the same run
         * returns without waiting.
         */
        static final CountDownLatch opening = new CountDownLatch(1);
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            try {
                // Blocks the opening call until the test releases it, so the user can leave the
                // scanner while the camera is still opening.
                opening.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Keeps the camera that was finally opened, so the test can check that it was
            // released.
            return opened = ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = SlowCamera.class)
    public void leavingTheScannerBeforeTheCameraOpensReleasesIt() {
        signInAndCloseAdvert();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The test can only go on past this tap while open is waiting if the app opens the camera
        // off the test's thread.
        click(R.id.eanButton);
        waitUntil(() -> top() instanceof BarcodeScannerFragment && !app.transitioning);
        // Leaves the scanner before the camera has opened.
        back(HomeScreen.class);
        SlowCamera.opening.countDown();
        // The camera opened after the scanner was left must still end up released.
        waitUntil(() -> SlowCamera.opened != null && shadowOf(SlowCamera.opened).isReleased());
    }

    /** Taps a row of the family list on top and waits for the next screen. */
    void tapListRow(int position) {
        // The list is looked up on the screen on top, so the caller must already be on the family
        // screen.
        ListView list = view(R.id.listView);
        list.performItemClick(list.getChildAt(position), position, position);
        // Gives the tap time to start the next screen before the caller waits for it.
        settle(600);
    }

    void back(Class<?> to) {
        app.onBackPressed();
        // Waiting for the transition to end as well keeps later taps from reaching a screen that
        // is still animating.
        waitUntil(() -> to.isInstance(top()) && !app.transitioning);
    }

    @Test
    public void browsesFamiliesAndNewProducts() {
        signInAndCloseAdvert();
        click(R.id.typeButton);
        waitUntil(() -> top() instanceof WorkplaceCategoryScreen && !app.transitioning);
        WorkplaceCategoryScreen grid = (WorkplaceCategoryScreen) top();
        // Section keys are compared in order, so this also checks the order of the grid.
        assertEquals(Arrays.asList("nouveautes", "ECL", "APP"), keys(grid.sections));
        click(grid.buttonsByKey.get("ECL"));
        waitUntil(() -> top() instanceof WorkplaceTypeScreen && !app.transitioning);
        assertEquals("SPOTS ENCASTR\u00c9S", ((WorkplaceTypeScreen) top()).section.getItems().get(0).getLabel());
        tapListRow(0);
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        // The result title joins the chosen category and type labels with " / ".
        assertEquals("\u00c9CLAIRAGE / SPOTS ENCASTR\u00c9S", ((ResultScreen) top()).titleView.getText().toString());
        assertEquals(2, ((ResultScreen) top()).listView.getCount());

        back(WorkplaceTypeScreen.class);
        back(WorkplaceCategoryScreen.class);
        // Goes back twice to reach the category grid again, then opens the section keyed
        // "nouveautes".
        click(((WorkplaceCategoryScreen) top()).buttonsByKey.get("nouveautes"));
        waitUntil(() -> top() instanceof WorkplaceTypeScreen && !app.transitioning);
        assertEquals(3, ((WorkplaceTypeScreen) top()).section.getItems().size());
        tapListRow(1);
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        // Each row of this section gives its own product list, checked in order with refs.
        assertEquals(Arrays.asList("SPT-100", "LMP-E27"), refs((ResultScreen) top()));
        back(WorkplaceTypeScreen.class);
        tapListRow(0);
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        assertEquals(Arrays.asList("SPT-100", "LMP-E27", "INT-VV"), refs((ResultScreen) top()));
    }

    static List<String> keys(List<WorkplaceCategoryScreen.Section> sections) {
        // Keeps the sections' order so assertions on the list check ordering as well.
        List<String> keys = new ArrayList<>();
        for (WorkplaceCategoryScreen.Section section : sections) keys.add(section.getKey());
        return keys;
    }

    static List<String> refs(ResultScreen screen) {
        List<String> refs = new ArrayList<>();
        for (ResultScreen.Product product : screen.results.getProducts()) refs.add(product.getReference());
        return refs;
    }

    @Test
    public void recordShowsItsDataAndLinksAndPages() {
        signInAndCloseAdvert();
        search("spt");
        ResultScreen results = (ResultScreen) top();
        // Opens the first result, which the waits below expect to be the record for SPT-100.
        results.listView.performItemClick(results.listView.getChildAt(0), 0, 0);
        waitUntil(() -> recordShown("SPT-100"));
        assertEquals("SPOT GU10 encastrable blanc orientable", ((TextView) top().getView().findViewById(R.id.titleView)).getText().toString());
        assertEquals("12.90\u20ac", recordRow(RecordListPriceItemLayout.class).getPriceView().getText().toString());
        assertTrue(recordRow(RecordListStockItemLayout.class).getStockView().getText().toString().startsWith("+64 "));
        // Tapping the compact specification row turns it into the expanded one, which recordRow
        // then looks for.
        click(recordRow(RecordListCompactSpecificationItemLayout.class));
        RecordListExpandedSpecificationItemLayout specs = recordRow(RecordListExpandedSpecificationItemLayout.class);
        assertEquals("Diam\u00e8tre", ((TextView) specs.findViewById(R.id.keyView)).getText().toString());
        assertTrue(((TextView) specs.findViewById(R.id.commentView)).getText().toString().endsWith("Lampe non fournie"));
        TextView source = specs.findViewById(R.id.sourceView);
        assertEquals("AMPOULE LED GU10 5W faisceau 36\u00b0", source.getText().toString());
        // The source label's parent view takes the tap and opens the linked product's record.
        click((View) source.getParent());
        waitUntil(() -> recordShown("LMP-GU10"));
        // The linked record lists the first product back as its accessory.
        click(recordRow(RecordListCompactSpecificationItemLayout.class));
        TextView accessory = recordRow(RecordListExpandedSpecificationItemLayout.class).findViewById(R.id.sourceView);
        assertEquals("SPOT GU10 encastrable blanc orientable", accessory.getText().toString());

        // Going back returns to the earlier RecordsScreen, which must show SPT-100 again.
        back(RecordsScreen.class);
        waitUntil(() -> recordShown("SPT-100"));
        // The image row's next and previous buttons page between the records of the search, here
        // SPT-100 and SPT-200.
        click(recordRow(RecordListImageItemLayout.class).getNextButton());
        waitUntil(() -> recordShown("SPT-200"));
        assertEquals("24.50\u20ac", recordRow(RecordListPriceItemLayout.class).getPriceView().getText().toString());
        click(recordRow(RecordListImageItemLayout.class).getPreviousButton());
        waitUntil(() -> recordShown("SPT-100"));
    }

    /** Opens the record of a reference from its search result row. */
    void openRecord(String reference) {
        // Assumes the first result row is the product searched for, which recordShown then checks.
        ResultScreen results = search(reference);
        results.listView.performItemClick(results.listView.getChildAt(0), 0, 0);
        waitUntil(() -> recordShown(reference));
    }

    @Test
    public void photosOpenFullScreenAtTheShownImage() {
        signInAndCloseAdvert();
        openRecord("SPT-100");
        RecordListImageItemLayout gallery = recordRow(RecordListImageItemLayout.class);
        assertEquals(5, gallery.getViewPager().getAdapter().getCount());
        // Tapping the third thumbnail moves the gallery to index 2.
        click(((ViewGroup) gallery.findViewById(R.id.thumbnailsLinearLayout)).getChildAt(2));
        assertEquals(2, gallery.getViewPager().getCurrentItem());
        // getChildAt(0) is the pager's first child view, not necessarily page 2; the slideshow
        // opens at the gallery's current index regardless.
        click(gallery.getViewPager().getChildAt(0));
        // Waits until all five images are loaded in the slideshow model before checking its pager.
        waitUntil(() -> top() instanceof DiaporamaScreen && ((DiaporamaScreen) top()).model.getDrawables() != null
                && ((DiaporamaScreen) top()).model.getDrawables().size() == 5);
        DiaporamaScreen slides = (DiaporamaScreen) top();
        assertEquals(2, slides.pager.getCurrentItem());
        assertEquals(5, slides.thumbnailButtons.size());
        click(slides.thumbnailButtons.get(4));
        assertEquals(4, slides.pager.getCurrentItem());
    }

    static String pdfText(String path) throws Exception {
        // try-with-resources closes the PDF after its text is extracted.
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void productSheetOpensInTheViewerAndIsShared() throws Exception {
        signInAndCloseAdvert();
        openRecord("SPT-100");
        click(recordRow(RecordListImageItemLayout.class).getPdfButton());
        // Waits for the alert the PDF button raises; its text is not checked.
        alertText();
        answerAlert(true);
        waitUntil(() -> top() instanceof WebScreenFragment && !app.transitioning);
        // The RecordsScreen sits just below the web screen on the fragment stack, so it is read at
        // size - 2.
        ProductLoader.ProductRecord record = ((RecordsScreen) app.getFragmentStack().get(app.getFragmentStack().size() - 2)).state.getRecords().get(0);
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=file://" + record.getPricePdfPath() + "#zoom=page-width", webUrl());
        // Opening the asset fails if the viewer page is not packaged in the app.
        app.getAssets().open("pdfjs/web/viewer.html").close();
        assertTrue(pdfText(record.getPricePdfPath()).contains("12.90 EUR"));
        // The sheet without prices must not contain the price at all, not only its "EUR" form.
        assertFalse(pdfText(record.getNoPricePdfPath()).contains("12.90"));

        back(RecordsScreen.class);
        waitUntil(() -> recordShown("SPT-100"));
        click(recordRow(RecordListImageItemLayout.class).getShareButton());
        alertText();
        // Answering no shares the sheet without prices through a chooser intent.
        answerAlert(false);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jaltenix.be.fileprovider", uri.getAuthority());
        // The shared file is served by the app's FileProvider from its cache folder, under the
        // same file name as the stored sheet.
        assertEquals("/cache/" + new File(record.getNoPricePdfPath()).getName(), uri.getPath());
    }

    @Test
    public void recordOpensAndSharesNothingWhenTheServerDoesNotAnswer() {
        signInAndCloseAdvert();
        ResultScreen results = search("spt");
        // The server is stopped after the search results have loaded, so only what the record and
        // the share need next goes unanswered.
        server.stop();
        results.listView.performItemClick(results.listView.getChildAt(0), 0, 0);
        waitUntil(() -> recordShown("SPT-100"));
        click(recordRow(RecordListImageItemLayout.class).getShareButton());
        alertText();
        answerAlert(true);
        // Gives the failed requests time to finish before checking that no activity was started.
        settle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The address the web screen on top was asked to show. */
    String webUrl() {
        // Reads the web view on top, so call it only once a WebScreenFragment is shown.
        return shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void technicalDocumentsOpenAndAreDisabledWhenMissing() throws Exception {
        signInAndCloseAdvert();
        openRecord("SPT-100");
        click(recordRow(RecordListFooterItemLayout.class).getGuideButton());
        alertText();
        answerAlert(false);
        // Answering no to the guide's alert opens the document in the web screen, passed as an
        // encoded url parameter.
        waitUntil(() -> top() instanceof WebScreenFragment && !app.transitioning);
        String guide = server.getBaseUrl() + "/files/docs/SPT-100_percage.pdf";
        assertTrue(webUrl().endsWith("url=" + Uri.encode(guide)));
        try (InputStream in = new URL(guide).openStream()) {
            // A PDF file begins with the byte '%', which shows the server returned the document
            // itself.
            assertEquals('%', in.read());
        }
        back(RecordsScreen.class);
        waitUntil(() -> recordShown("SPT-100"));
        // The certification button opens its document with no alert first.
        click(recordRow(RecordListFooterItemLayout.class).getCertificationButton());
        waitUntil(() -> top() instanceof WebScreenFragment && !app.transitioning);
        assertTrue(webUrl().endsWith("url=" + Uri.encode(server.getBaseUrl() + "/files/docs/SPT-100_declce.pdf")));

        back(RecordsScreen.class);
        waitUntil(() -> recordShown("SPT-100"));
        click(recordRow(RecordListCompactSpecificationItemLayout.class));
        // Opens the linked product's record, which has no guide or certification document.
        click((View) recordRow(RecordListExpandedSpecificationItemLayout.class).findViewById(R.id.sourceView).getParent());
        waitUntil(() -> recordShown("LMP-GU10"));
        RecordListFooterItemLayout footer = recordRow(RecordListFooterItemLayout.class);
        // Both buttons must be disabled: the assertion fails if either one is still enabled.
        assertFalse(footer.getGuideButton().isEnabled() || footer.getCertificationButton().isEnabled());
    }

    static boolean starOn(ResultListItemLayout row) {
        // Compares object identity with the static icon, so a row only counts as starred when it
        // shows that exact Drawable.
        return ((ImageView) row.getFavoriteButton().findViewById(R.id.favoriteImageView)).getDrawable() == ResultScreen.favoriteOnIcon;
    }

    @Test
    public void marksAndUnmarksFavourites() {
        signInAndCloseAdvert();
        ResultScreen results = search("spt");
        assertTrue(starOn(row(results, 0)) && !starOn(row(results, 1)));
        // The star turns on at once on tap; the server is only checked afterwards, by waiting.
        click(row(results, 1).getFavoriteButton());
        assertTrue(starOn(row(results, 1)));
        waitUntil(() -> server.favoris(MARC).contains("SPT-200"));

        results.listView.performItemClick(results.listView.getChildAt(1), 1, 1);
        waitUntil(() -> recordShown("SPT-200"));
        RecordListFooterItemLayout footer = recordRow(RecordListFooterItemLayout.class);
        TextView label = footer.getFavoriteButton().findViewById(R.id.favoriteView);
        // The record footer's favourite label shows one text when the product is a favourite and
        // another after the tap removes it.
        assertEquals(Localization.translateCase("txt_169", false), label.getText().toString());
        click(footer.getFavoriteButton());
        assertEquals(Localization.translate("txt_170"), label.getText().toString());
        waitUntil(() -> !server.favoris(MARC).contains("SPT-200"));
    }

    @Test
    public void starTappedBeforeItsRowLoadsChangesNothing() {
        signInAndCloseAdvert();
        enterSearchText("spt");
        // Requests started from here on are held; the typed text was already entered before.
        List<Runnable> requests = holdRequests();
        click(R.id.referenceButton);
        // The search's requests are answered; those of the rows stay on the way.
        waitUntil(() -> {
            if (top() instanceof ResultScreen) return true;
            while (!requests.isEmpty()) requests.remove(0).run();
            return false;
        });
        ResultScreen results = (ResultScreen) top();
        // Both rows exist but have not loaded when the star is tapped.
        waitUntil(() -> !app.transitioning && results.listView.getChildCount() == 2);
        click(row(results, 1).getFavoriteButton());
        // Releasing first means tasks started while the held ones run go to the normal executor
        // instead of being added to the list that forEach is walking.
        releaseRequests();
        requests.forEach(Runnable::run);
        waitUntil(() -> rowsLoaded(results));
        // Once the row loads, its star must show the server's state, ignoring the tap made before
        // the row was ready.
        assertFalse(starOn(row(results, 1)));
    }

    @Test
    public void favouritesTabListsThemAndAsksBeforeRemoving() {
        signInAndCloseAdvert();
        click(app.findViewById(R.id.favoritesButton));
        waitUntil(() -> top() instanceof ResultScreen && rowsLoaded((ResultScreen) top()));
        ResultScreen favourites = (ResultScreen) top();
        assertEquals(Arrays.asList("SPT-100", "LMP-E27"), refs(favourites));
        // On the favourites list, tapping a star asks for confirmation instead of removing the
        // product at once.
        click(row(favourites, 0).getFavoriteButton());
        assertEquals(Localization.translate("txt_132"), alertText());
        answerAlert(false);
        // Answering no keeps both rows.
        assertEquals(2, favourites.listView.getCount());
        click(row(favourites, 0).getFavoriteButton());
        alertText();
        answerAlert(true);
        // Answering yes removes the row locally at once; the server's list is checked by waiting.
        assertEquals(Arrays.asList("LMP-E27"), refs(favourites));
        waitUntil(() -> server.favoris(MARC).equals(Arrays.asList("LMP-E27")));
    }

    @Test
    public void withdrawnFavouriteLoadsAndCanBeRemoved() throws Exception {
        // A product the catalogue no longer has: its lookups, the photo one too, answer 404.
        seed("\"favoris\": [\"SPT-100\", \"LMP-E27\"]", "\"favoris\": [\"OLD-1\"]");
        signInAndCloseAdvert();
        click(app.findViewById(R.id.favoritesButton));
        // Waits only for isReady, not rowsLoaded: the photo lookup answers 404, so the image may
        // never be set.
        waitUntil(() -> top() instanceof ResultScreen && ((ResultScreen) top()).results.getProducts().get(0).isReady());
        click(row((ResultScreen) top(), 0).getFavoriteButton());
        alertText();
        answerAlert(true);
        waitUntil(() -> server.favoris(MARC).isEmpty());
    }

    @Test
    public void callsOneOfMyRetailersFromARecord() {
        signInAndCloseAdvert();
        // Granting the permission up front lets the tap place the call directly.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        openRecord("INT-VV");
        click(recordRow(RecordListFooterItemLayout.class).getRetailerButton());
        waitUntil(() -> top() instanceof DocumentListScreen && !app.transitioning);
        ListView list = view(R.id.listView);
        assertEquals(3, list.getCount());
        // The first retailer is the row at position 1 of the three-row list.
        CallRetailerListItemLayout first = (CallRetailerListItemLayout) list.getChildAt(1);
        // The retailer name arrives after the row is shown, so the tap waits for it.
        waitUntil(() -> "Electro Bruxelles Centre".equals(first.getNameView().getText().toString()));
        list.performItemClick(first, 1, 1);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3325123456", call.getDataString());
        // After the call starts, the app returns to the record the retailer was chosen from.
        waitUntil(() -> recordShown("INT-VV"));
    }

    @Test
    public void retailerCallAlertsWithoutSavedRetailers() {
        // Signs in with the second account used in these tests, which has no saved retailers.
        signInAndCloseAdvert("julie.peeters@example.be", "Plain123");
        openRecord("INT-VV");
        click(recordRow(RecordListFooterItemLayout.class).getRetailerButton());
        assertEquals(Localization.translate("txt_112"), alertText());
        // The alert replaces the retailer list, so the record stays on top.
        assertTrue(top() instanceof RecordsScreen);
    }
}
