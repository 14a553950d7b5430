/*
 * Signs in and drives the loyalty screens end to end against the test server. It covers the
 * balance, earning points from an invoice photo taken with the camera or picked from the gallery,
 * asking for samples, ordering the basket, the express contact and the trip request. Private
 * helpers wrap the navigation paths, and after each screen change requestsDone waits for the
 * ApiClient executor to drain, so the figures read next come from finished reloads. Each test
 * checks the screen, the nav-bar points and the server's own ledger through server.points and
 * server.journal. The Basket singleton and the static LoyaltyTripFormScreen.tripOptions carry
 * state across screens, and the trip test sets the latter itself.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.Basket;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-41: the loyalty screens (nav-bar loyalty button), signed in as a premium account. */
public class LoyaltyTest extends UiTestBase {
    /**
     * The premium account starts at 3500 points and the other at 15, as the balance assertions
     * below show.
     */
    private static final String MARC = "marc.dubois@elec-dubois.be", TOM = "tom.janssens@bouw-janssens.be";

    /** Waits for the app's requests in flight, e.g. a screen's reload of the points, as a user reading the screen would. */
    private void requestsDone() {
        ThreadPoolExecutor requests;
        try {
            // The executor is read by reflection from the private field "executor". If the field
            // is renamed, the lookup fails and the test stops with an AssertionError rather than
            // skipping the wait.
            Field executor = ApiClient.class.getDeclaredField("executor");
            executor.setAccessible(true);
            requests = (ThreadPoolExecutor) executor.get(ApiClient.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both conditions are needed: an idle thread count alone would pass while a request still
        // sits in the queue unstarted.
        waitUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    private void openLoyalty() {
        click(app.findViewById(R.id.loyaltyButton));
        waitUntil(() -> top() instanceof LoyaltyScreen);
        requestsDone();
    }

    private void home() {
        // Also waiting for the transition to end keeps the next click from landing on a screen
        // that is still animating in.
        waitUntil(() -> top() instanceof HomeScreen && !app.transitioning);
    }

    /** The shown row of the top screen's list of that type, or null. */
    @SuppressWarnings("unchecked")
    private <T extends View> T row(Class<T> type) {
        // The top screen may have no view yet; returning null then lets callers poll row inside
        // waitUntil.
        ListView list = top().getView() == null ? null : top().getView().findViewById(R.id.listView);
        // Only the attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (type.isInstance(list.getChildAt(i))) return (T) list.getChildAt(i);
        return null;
    }

    private String balance() {
        // Throws if no balance row is shown, so callers wait for the row first.
        return row(LoyaltyListBalanceItemLayout.class).getBalanceTextView().getText().toString();
    }

    private String navPoints() {
        return ((TextView) app.findViewById(R.id.loyaltyTextView)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String alertTitle() {
        // alertText is called only for its effect, and the title is then read from the same dialog
        // instance.
        alertText();
        return ((TextView) AlertDialogFragment.getInstance().getView().findViewById(R.id.titleView)).getText().toString();
    }

    /** Picks the option at index from the presented list. */
    private void pickOption(int index) {
        waitUntil(() -> app.presentedFragment instanceof ListScreen);
        ListView list = app.presentedFragment.getView().findViewById(R.id.listView);
        // The index serves as position and as id. The wait below confirms the list closed, so the
        // pick has been applied.
        list.performItemClick(list.getChildAt(index), index, index);
        waitUntil(() -> app.presentedFragment == null);
    }

    /** From the home screen: searches the reference, opens its record and presses its loyalty button. */
    private void askSample(String reference) {
        click(view(R.id.referenceFieldButton));
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getInput() != null);
        AutoCompleteFragment.getInstance().getInput().setText(reference);
        AutoCompleteFragment.getInstance().getInput().onEditorAction(6);
        // The autocomplete closing confirms that the reference was accepted into the home screen's
        // field.
        waitUntil(() -> AutoCompleteFragment.getInstance() == null);
        click(R.id.referenceButton);
        waitUntil(() -> top() instanceof ResultScreen);
        ListView results = top().getView().findViewById(R.id.listView);
        // The first result row opens the record for the searched reference.
        results.performItemClick(results.getChildAt(0), 0, 0);
        waitUntil(() -> top() instanceof RecordsScreen);
        ListView record = top().getView().findViewById(R.id.listView);
        // More than three rows must be present before scrolling, so the last row is the footer
        // that holds the loyalty button.
        waitUntil(() -> record.getCount() > 3);
        record.setSelection(record.getCount() - 1); // scrolls down to the footer
        waitUntil(() -> top().getView().findViewById(R.id.loyaltyButton) != null);
        click(R.id.loyaltyButton);
        // There are three possible outcomes: enough points, too few points, or an alert such as
        // the one for a sample already asked.
        waitUntil(() -> top() instanceof LoyaltyResultOkScreen || top() instanceof LoyaltyNotEnoughPointsScreen
                || AlertDialogFragment.getInstance() != null);
    }

    /** Asks for the sample, confirms it and opens the basket from the dialog's second button. */
    private void addToBasket(String reference) {
        askSample(reference);
        click(R.id.okButton);
        alertText();
        answerAlert(false);
        // Waiting for the basket's main row, not just the screen, makes sure its items have been
        // built.
        waitUntil(() -> top() instanceof LoyaltyBasketScreen && row(LoyaltyBasketListMainItemLayout.class) != null);
        requestsDone();
    }

    private void openEarnPoints() {
        openLoyalty();
        click(R.id.pointsButton);
        waitUntil(() -> top() instanceof LoyaltyPointsScreen);
        requestsDone();
    }

    private static byte[] jpeg(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap 400 high. The width varies, so two photos give files of different size
        // and dimensions.
        Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the camera request as a camera app would: on OK, a JPEG at the path the app asked for. */
    private void takePhoto(int resultCode) throws IOException {
        click(R.id.takePhotoButton);
        Intent capture = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (resultCode == Activity.RESULT_OK) {
            File file = new File(app.cameraImagePath); // the file behind the content URI handed to the camera
            // The Uri handed to the camera must name the same file the app will read, so the test
            // writes the JPEG there.
            assertEquals(file.getName(), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
            Files.write(file.toPath(), jpeg(300));
        }
        // The data intent is null because a camera app writes to EXTRA_OUTPUT rather than
        // returning the image.
        shadowOf(app).receiveResult(capture, resultCode, null);
        settle(600);
    }

    @Test
    public void balanceHowToAndCounter() {
        signInAndCloseAdvert(MARC, "Premium123");
        openLoyalty();
        waitUntil(() -> row(LoyaltyListBalanceItemLayout.class) != null);
        // The list row and the nav bar must agree on the starting balance.
        assertEquals("3500", balance());
        assertEquals("3500", navPoints());
        // A tap toggles the how-to row between its compact and expanded layouts.
        click(row(LoyaltyListCompactHowToItemLayout.class));
        waitUntil(() -> row(LoyaltyListExpandedHowToItemLayout.class) != null);
        click(row(LoyaltyListExpandedHowToItemLayout.class));
        waitUntil(() -> row(LoyaltyListCompactHowToItemLayout.class) != null);
    }

    @Test
    public void earnPointsWithPhotoOfInvoice() throws IOException {
        // Granting the camera permission beforehand means the tap starts the camera directly, with
        // no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        signInAndCloseAdvert(MARC, "Premium123");
        openEarnPoints();
        takePhoto(Activity.RESULT_OK);
        waitUntil(() -> top() instanceof LoyaltyBillScreen && row(LoyaltyBillListItemLayout.class) != null);
        // The amount is typed with a decimal comma, and the journal line below shows it sent as
        // 125.40.
        type(row(LoyaltyBillListItemLayout.class).getBillTotalText(), "125,40");
        click(R.id.sendButton);
        assertEquals(Localization.translateWithArg("txt_095", "6 " + Localization.translateCase("txt_119", true)), alertText());
        assertTrue(server.journal().toString().contains("facture " + MARC + " montant=125.40 fichier=facture.jpeg (image/jpeg, "));
        // For this amount the server credits 6 points, taking the balance from 3500 to 3506.
        assertEquals(3506, server.points(MARC));
        answerAlert(false);
        // After the alert, both the list row and the nav bar must show the new 3506 total.
        waitUntil(() -> top() instanceof LoyaltyScreen && "3506".equals(balance()) && "3506".equals(navPoints()));
    }

    @Test
    public void earnPointsWithPickedPhotosAsPdf() throws IOException {
        signInAndCloseAdvert(MARC, "Premium123");
        openEarnPoints();
        click(R.id.selectPhotoButton);
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        // The pick request is wrapped in a chooser, and the real intent travels in its
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
        // The gallery answers with two photos: one of the media store, one of another app whose
        // answer to the query has no orientation column.
        Intent picked = new Intent();
        // This cursor has only the display-name column, so the app's orientation lookup for the
        // second photo finds no such column.
        RoboCursor noOrientation = new RoboCursor();
        noOrientation.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        noOrientation.setResults(new Object[][] {{"facture2.jpg"}});
        for (int i = 1; i <= 2; i++) {
            ContentValues photoRow = new ContentValues();
            photoRow.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "facture" + i + ".jpg");
            photoRow.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            // The first photo is a media-store row; the second is a content Uri outside the media
            // store.
            Uri photo = i == 1 ? app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoRow)
                    : Uri.parse("content://com.example.gallery/photos/2");
            // Each Uri gets its own JPEG bytes, 300 and 600 pixels wide.
            shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(300 * i)));
            if (i == 2) shadowOf(app.getContentResolver()).setCursor(photo, noOrientation);
            // A multiple pick arrives as ClipData: the first Uri creates it, and the second is
            // added as an item.
            if (i == 1) picked.setClipData(ClipData.newRawUri("", photo));
            else picked.getClipData().addItem(new ClipData.Item(photo));
        }
        // The answer goes to the chooser intent, since that is the one the app started.
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        waitUntil(() -> top() instanceof LoyaltyBillScreen && row(LoyaltyBillListItemLayout.class) != null);
        // The app must close the cursor it queried for the second photo.
        assertTrue(noOrientation.getCloseWasCalled());
        type(row(LoyaltyBillListItemLayout.class).getBillTotalText(), "300");

        // The PDF goes to Downloads: without the storage permission the app asks for it and sends nothing.
        click(R.id.sendButton);
        // The first send only requests the storage permission, and the journal shows nothing sent.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(server.journal().toString().contains("facture"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.sendButton);
        // 300 earns 15 points, taking the balance from 3500 to 3515.
        assertEquals(Localization.translateWithArg("txt_095", "15 " + Localization.translateCase("txt_119", true)), alertText());
        assertTrue(server.journal().toString().contains("facture " + MARC + " montant=300 fichier=facture.pdf (application/pdf, "));
        assertEquals(3515, server.points(MARC));
        // The PDF is saved in Downloads under the txt_182 name, one page per picked photo.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Localization.translate("txt_182") + ".pdf");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(2, document.getNumberOfPages());
        }
    }

    @Test
    public void earnPointsErrors() throws IOException {
        signInAndCloseAdvert(MARC, "Premium123");
        openEarnPoints();
        // Without the camera permission the app asks for it; the user grants it and taps again.
        click(R.id.takePhotoButton);
        // Robolectric records the permission request as a started activity. Taking it here leaves
        // the camera intent next for takePhoto.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, no photo file decodes to nothing
        // A cancelled capture writes no file, so nothing decodes, and the app shows the txt_104
        // alert while staying on the points screen.
        takePhoto(Activity.RESULT_CANCELED);
        // The title appears upper-cased, so the expected text is upper-cased too.
        assertEquals(Localization.translate("txt_104").toUpperCase(), alertTitle());
        answerAlert(false);
        assertTrue(top() instanceof LoyaltyPointsScreen);

        // No amount typed: sent empty, no points.
        takePhoto(Activity.RESULT_OK);
        waitUntil(() -> top() instanceof LoyaltyBillScreen);
        click(R.id.sendButton);
        // An empty amount is refused with txt_120, and the balance is unchanged.
        assertEquals(Localization.translate("txt_120"), alertText());
        assertEquals(3500, server.points(MARC));
        answerAlert(false);

        // The server out of reach.
        openEarnPoints();
        takePhoto(Activity.RESULT_OK);
        waitUntil(() -> top() instanceof LoyaltyBillScreen);
        // Stopping the server makes the send fail, and the app shows the txt_102 alert.
        server.stop();
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_102").toUpperCase(), alertTitle());
    }

    @Test
    public void askSampleFromRecord() {
        signInAndCloseAdvert(MARC, "Premium123");
        askSample("SPT-100");
        assertTrue(top() instanceof LoyaltyResultOkScreen);
        waitUntil(() -> row(LoyaltyListBalanceItemLayout.class) != null);
        assertEquals("3500", balance());
        // The description quotes the balance after the sample: 3500 less the 12 points that
        // SPT-100 costs is 3488.
        assertTrue(row(LoyaltyResultOKListHowToItemLayout.class).getDescriptionTextView().getText().toString().contains("3488"));
        click(R.id.okButton);
        assertEquals(Localization.translate("txt_131"), alertText());
        // The nav bar already shows 3488, while the server still holds 3500 until the basket is
        // ordered.
        assertEquals("3488", navPoints());
        answerAlert(true);
        home();

        // The balance row shows the points less the basket; the same sample cannot be asked twice.
        openLoyalty();
        waitUntil(() -> "3488".equals(balance()));
        click(app.findViewById(R.id.backButton));
        home();
        askSample("SPT-100");
        // Asking for a sample already in the basket gives txt_110.
        assertEquals(Localization.translate("txt_110"), alertText());
        answerAlert(false);
        // Nothing is spent on the server until the order is sent.
        assertEquals(3500, server.points(MARC));
    }

    @Test
    public void tooFewPointsForSampleContactOrTrip() {
        signInAndCloseAdvert(TOM, "Low12345");
        askSample("SPT-200");
        assertTrue(top() instanceof LoyaltyNotEnoughPointsScreen);
        // The second account's 15 points are too few for the sample.
        waitUntil(() -> "15".equals(navPoints()));
        click(R.id.addPointsButton);
        waitUntil(() -> top() instanceof LoyaltyPointsScreen);

        openLoyalty();
        click(R.id.contactButton);
        waitUntil(() -> top() instanceof LoyaltyContactScreen);
        click(R.id.sendButton);
        // The contact costs 20 points, as the express contact test shows, so 15 gives txt_130.
        assertEquals(Localization.translate("txt_130"), alertText());
        answerAlert(false);
        openLoyalty();
        click(R.id.tripButton);
        waitUntil(() -> top() instanceof LoyaltyTripScreen);
        click(R.id.tripButton);
        assertEquals(Localization.translate("txt_130"), alertText());
        answerAlert(false);
        assertTrue(top() instanceof LoyaltyTripScreen);
        // Neither refused request spent any points on the server.
        assertEquals(15, server.points(TOM));
    }

    @Test
    public void orderBasket() {
        signInAndCloseAdvert(MARC, "Premium123");
        addToBasket("SPT-100");
        // The add button returns home to pick the next sample while the basket keeps the first.
        click(R.id.addButton);
        home();
        addToBasket("LMP-E27");
        // 3500 less 12 for SPT-100 and 4 for LMP-E27 leaves 3484.
        waitUntil(() -> row(LoyaltyBasketListMainItemLayout.class).getBalanceTextView().getText().toString().equals("3484 pts."));
        // Each sample with its points; a tap opens its record.
        ListView items = top().getView().findViewById(R.id.listView);
        // Child 0 is the main row and child 1 the first sample. Its reference decides which point
        // cost to expect, so the order of the samples does not matter.
        LoyaltyBasketListItemLayout item = (LoyaltyBasketListItemLayout) items.getChildAt(1);
        waitUntil(() -> item.getReferenceView().getText().length() > 0);
        String reference = item.getReferenceView().getText().toString();
        assertEquals(reference.endsWith("SPT-100") ? "12 pts." : "4 pts.", item.getPointsTextView().getText().toString());
        items.performItemClick(item, 1, 1);
        waitUntil(() -> top() instanceof RecordsScreen);
        click(app.findViewById(R.id.backButton));
        waitUntil(() -> top() instanceof LoyaltyBasketScreen && !app.transitioning);
        click(R.id.okButton);
        waitUntil(() -> top() instanceof LoyaltyBasketSendFragment && row(LoyaltyBasketSendListItemLayout.class) != null);
        ListView list = top().getView().findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 1); // the account's address
        click(R.id.okButton);
        waitUntil(() -> top() instanceof LoyaltyBasketWorkplaceFragment && row(LoyaltyBasketWorkplaceListMainItemLayout.class) != null);
        LoyaltyBasketWorkplaceListMainItemLayout site = row(LoyaltyBasketWorkplaceListMainItemLayout.class);
        click(site.getTypeButton());
        // Option 1 of the site-type list is the one the journal shows as txt_335.
        pickOption(1);
        type(site.getNameText(), "Maison Dupont");
        type(site.getCityText(), "Uccle");
        type(site.getTotalText(), "15000");
        click(site.getOKButton());
        // The confirmation is checked before the server's figures. The server total of 3484 and
        // the journal's points=-16 are 12 plus 4.
        assertTrue(alertText(), alertText().contains("vos échantillons")); // two samples: the plural wording
        assertEquals(3484, server.points(MARC));
        assertTrue(server.journal().contains("commande " + MARC + " SPT-100=12 LMP-E27=4 livraison=Rue des Alouettes 14, 1050 Ixelles"
                + " chantier=" + Localization.translate("txt_335") + "/Maison Dupont/Uccle/15000 points=-16"));
        answerAlert(false);
        home();
        // A completed order empties the basket singleton.
        assertTrue(Basket.getInstance().getSelections().isEmpty());
        assertEquals("3484", navPoints());
    }

    @Test
    public void orderErrors() {
        signInAndCloseAdvert(MARC, "Premium123");
        openLoyalty();
        click(R.id.currentRequestButton);
        // txt_129 answers the current-request button, and the true answer returns home.
        assertEquals(Localization.translate("txt_129"), alertText());
        answerAlert(true);
        home();

        addToBasket("LMP-E27");
        click(R.id.okButton);
        waitUntil(() -> top() instanceof LoyaltyBasketSendFragment && row(LoyaltyBasketSendListMainItemLayout.class) != null);
        // Confirming with no delivery address chosen or typed gives txt_109.
        click(R.id.okButton);
        assertEquals(Localization.translate("txt_109"), alertText());
        answerAlert(false);
        // A typed city alone passes the app; the server wants a street address.
        type(row(LoyaltyBasketSendListMainItemLayout.class).getCityText(), "Uccle");
        click(R.id.okButton);
        waitUntil(() -> top() instanceof LoyaltyBasketWorkplaceFragment && row(LoyaltyBasketWorkplaceListMainItemLayout.class) != null);
        LoyaltyBasketWorkplaceListMainItemLayout site = row(LoyaltyBasketWorkplaceListMainItemLayout.class);
        type(site.getNameText(), "Maison Dupont");
        // The name alone is not enough for the site form: txt_113.
        click(site.getOKButton());
        assertEquals(Localization.translate("txt_113"), alertText());
        answerAlert(false);
        click(site.getTypeButton());
        pickOption(0);
        type(site.getCityText(), "Uccle");
        type(site.getTotalText(), "800");
        click(site.getOKButton());
        // The app passes the site, but the server refuses the city-only address with txt_111.
        assertEquals(Localization.translate("txt_111"), alertText());
        answerAlert(false);
        assertEquals(3500, server.points(MARC));
        // A refused order spends nothing and leaves the sample in the basket.
        assertEquals(Arrays.asList("LMP-E27"), Arrays.asList(Basket.getInstance().getSelections().keySet().toArray()));
    }

    @Test
    public void expressContact() {
        signInAndCloseAdvert(MARC, "Premium123");
        openLoyalty();
        click(R.id.contactButton);
        waitUntil(() -> top() instanceof LoyaltyContactScreen);
        assertEquals("3500", text(R.id.balanceTextView));
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_134"), alertText());
        // 3500 less the 20 the contact costs is 3480, on screen and on the server.
        assertEquals("3480", navPoints());
        assertEquals(3480, server.points(MARC));
        assertTrue(server.journal().contains("contact " + MARC + " points=-20"));
        answerAlert(false);
        home();
    }

    @Test
    public void tripInfoAndRequest() {
        // The field is static, so a list set by another run of this form, as at the end of this
        // test, would otherwise carry over.
        LoyaltyTripFormScreen.tripOptions = null; // a new process
        signInAndCloseAdvert(MARC, "Premium123");
        openLoyalty();
        click(R.id.tripButton);
        waitUntil(() -> top() instanceof LoyaltyTripScreen);
        assertEquals("3500", text(R.id.balanceTextView));
        click(R.id.infoButton);
        waitUntil(() -> top() instanceof LoyaltyInfoScreen);
        click(app.findViewById(R.id.backButton));
        waitUntil(() -> top() instanceof LoyaltyTripScreen && !app.transitioning);
        click(R.id.tripButton);
        waitUntil(() -> top() instanceof LoyaltyTripFormScreen);
        // The form is filled from the account's surname and email.
        assertEquals("Dubois", text(R.id.nameTextView));
        assertEquals(MARC, text(R.id.emailAddressView));

        // Dates and city are both needed.
        click(R.id.sendButton);
        // With neither dates nor city chosen, sending gives txt_113. Dates alone give the same
        // alert below.
        assertEquals(Localization.translate("txt_113"), alertText());
        answerAlert(false);
        click(R.id.datesButton);
        waitUntil(() -> app.presentedFragment instanceof ListScreen);
        ListView dates = app.presentedFragment.getView().findViewById(R.id.listView);
        assertEquals("Lisbonne du 8 au 11 octobre", dates.getAdapter().getItem(1));
        pickOption(1);
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_113"), alertText());
        answerAlert(false);
        click(R.id.cityButton);
        pickOption(0);
        // Picking the city keeps the dates already chosen.
        assertEquals("Lisbonne du 8 au 11 octobre", text(R.id.datesText));
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_114"), alertText());
        // The trip costs 1000 points: 3500 becomes 2500.
        assertEquals("2500", navPoints());
        assertEquals(2500, server.points(MARC));
        // Option 1 of the dates list is sent as id=2, and option 0 of the cities as txt_183.
        assertTrue(server.journal().contains("voyage " + MARC + " id=2 ville=" + Localization.translate("txt_183") + " points=-1000"));
        answerAlert(false);
        home();

        // A date without a label in the list: the picked date's own trip is sent.
        Map<String, Object> unlabelled = new HashMap<>(), barcelona = new HashMap<>();
        unlabelled.put("id", 2);
        barcelona.put("id", 1);
        barcelona.put("libelle", "Barcelone du 12 au 15 mai");
        LoyaltyTripFormScreen.tripOptions = Arrays.asList(unlabelled, barcelona);
        openLoyalty();
        click(R.id.tripButton);
        waitUntil(() -> top() instanceof LoyaltyTripScreen);
        click(R.id.tripButton);
        waitUntil(() -> top() instanceof LoyaltyTripFormScreen);
        click(R.id.datesButton);
        pickOption(0);
        click(R.id.cityButton);
        pickOption(0);
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_114"), alertText());
        // Option 0 of the shown list sends id=1, the labelled entry, so the unlabelled option is
        // not the first one offered.
        assertTrue(server.journal().contains("voyage " + MARC + " id=1 ville=" + Localization.translate("txt_183") + " points=-1000"));
    }
}
