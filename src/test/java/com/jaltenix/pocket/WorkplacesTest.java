/*
 * Robolectric UI tests for the worksite screens, driven through the UiTestBase helpers against a
 * server that starts the account MARC with one worksite, Maison Dupont, holding SPT-100 × 6 and
 * INT-VV × 2. Each test signs in and opens either the worksites list, where row 0 is the create
 * row and worksites follow, or a worksite's item list, where product rows are followed by one
 * total row. It then acts on row views and checks both the texts shown and server.worksites. Rows
 * are looked up again through row after actions, since scrolling and refreshes rebind list views.
 * The PDF tests record the pages laid out in pdf_container and read the shared file back with
 * PDFBox.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.WorksiteManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WorkplacesTest extends UiTestBase {
    static final String MARC = "marc.dubois@elec-dubois.be";

    @Before
    public void deviceStorage() throws Exception {
        WorkplaceResultScreen.estimateSeen = false; // a new process

        // As on a device, the public Download folder lies under the external storage root that the
        // FileProvider's external-path names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    ListView list() {
        return view(R.id.listView);
    }

    /** The list row at an adapter position (scrolled into view). */
    @SuppressWarnings("unchecked")
    <T extends View> T row(int position) {
        ListView list = list();
        // Only an off-screen position is scrolled to, and setSelection then needs settle so that
        // the list lays out the new children before they are read.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            settle(300);
        }
        // Children are indexed from the first visible position, so with positions 2 to 6 on
        // screen, position 5 is child 3.
        return (T) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void openWorkplaces() {
        signInAndCloseAdvert(MARC, "Premium123");
        openWorkplacesTab();
    }

    void openWorkplacesTab() {
        click(app.getToolbarController().getView().findViewById(R.id.workplacesButton));
        waitUntil(() -> top() instanceof WorkplacesScreenFragment);
    }

    /** Creates a worksite from the create row and waits for its row. */
    void createWorksite(String name) {
        // The count is taken before the click, so the wait ends only when exactly one more row is
        // shown: for example 2 rows before, 3 after.
        int rows = list().getCount();
        click(R.id.expandButton);
        type(R.id.nameText, name);
        click(R.id.addButton);
        waitUntil(() -> list().getCount() == rows + 1);
    }

    /** Finds a product by its reference on the home screen, opens its record and its worksite picker. */
    void pickWorksitesFromRecord(String ref) {
        click(R.id.referenceFieldButton);
        EditText search = app.findViewById(R.id.presentation_container).findViewById(R.id.editText);
        search.setText(ref);
        search.onEditorAction(6);
        settle(1000);
        click(R.id.referenceButton);
        waitUntil(() -> top() instanceof ResultScreen);
        ListView results = view(R.id.listView);
        results.performItemClick(results.getChildAt(0), 0, 0);
        waitUntil(() -> top() instanceof RecordsScreen);
        ListView record = view(R.id.listView);
        // The record is scrolled to its last row so that the view holding workplaceButton is laid
        // out before it is clicked.
        record.setSelection(record.getCount() - 1);
        settle(300);
        click(R.id.workplaceButton);
        waitUntil(() -> top() instanceof WorkplacesScreenFragment);
    }

    /** Opens the seeded worksite "Maison Dupont". */
    void openDupont() {
        openWorkplaces();
        // Row 0 of the worksites list is the create row, so row 1 is the first worksite, Maison
        // Dupont.
        click(((View) row(1)).findViewById(R.id.selectButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen);
    }

    /** The worksite total, once shown (the last row, scrolled to). */
    String total() {
        // The total row is the last one, and its price text stays empty until the item prices are
        // in. It is therefore read only once filled, through a fresh row lookup on each poll.
        int last = list().getCount() - 1;
        waitUntil(() -> !text(row(last), R.id.totalPriceView).isEmpty());
        return text(row(last), R.id.totalPriceView);
    }

    @Test
    public void createsWorksite() {
        openWorkplaces();
        createWorksite("Villa 50% + garage");
        // Row 2 follows the create row and Maison Dupont. The '%' and '+' of the name come back
        // unchanged both on screen and on the server, where the new worksite has no items yet.
        assertEquals("txt_152Villa 50% + garage", text(row(2), R.id.nameView));
        assertEquals(Arrays.asList("Maison Dupont: SPT-100=6, INT-VV=2", "Villa 50% + garage: "), server.worksites(MARC));
    }

    /** The app's requests go nowhere (the server keeps its sessions), or to the server again. */
    void offline(boolean off) {
        System.setProperty("pocket.baseUrl", off ? "http://127.0.0.1:1" : server.getBaseUrl());
    }

    @Test
    public void createAfterFailedListFetchShowsAlert() {
        signInAndCloseAdvert(MARC, "Premium123");
        offline(true);
        openWorkplacesTab(); // the worksite list cannot be fetched: only the create row
        assertEquals(1, list().getCount());
        click(R.id.expandButton);
        type(R.id.nameText, "Atelier");
        // The list is fetched again first and fails again; the server is back before a creation.
        view(R.id.addButton).performClick();
        while (!WorksiteManager.getInstance().isLoading()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The server comes back only once the loop above has seen WorksiteManager loading, which
        // performClick followed by single main-looper tasks makes possible: the list refetch has
        // already started by then.
        offline(false);
        // The alert shows, the list keeps only the create row and the server has no Atelier, so no
        // creation follows the failed list fetch even with the server back.
        assertEquals("txt_111", alertText());
        assertEquals(1, list().getCount());
        assertEquals(Arrays.asList("Maison Dupont: SPT-100=6, INT-VV=2"), server.worksites(MARC));
    }

    @Test
    public void deletesWorksiteAfterConfirmation() {
        openWorkplaces();
        // In trash mode the select button of a worksite asks for confirmation instead of opening
        // the worksite.
        click(R.id.trashButton);
        click(((View) row(1)).findViewById(R.id.selectButton));
        assertEquals("txt_133", alertText());
        answerAlert(true);
        waitUntil(() -> server.worksites(MARC).isEmpty());
        // After the deletion only the create row is left.
        assertEquals(1, list().getCount());
    }

    @Test
    public void adjustsWorksiteQuantitiesAndTotal() {
        openDupont();
        // 6 × 12.90 = 77.40 plus 2 × 6.40 = 12.80 gives 90.20.
        assertEquals("90.20€", total());
        assertEquals("12.90€", text(row(0), R.id.priceView));
        assertEquals("6", text(row(0), R.id.countText));
        assertEquals("77.40€", text(row(0), R.id.totalPriceView));
        assertEquals("12.80€", text(row(1), R.id.totalPriceView));

        // One more SPT-100 gives 7 × 12.90 = 90.30 and a total of 90.30 + 12.80 = 103.10. One
        // INT-VV fewer then gives 90.30 + 6.40 = 96.70.
        click(row(0).findViewById(R.id.plusButton));
        assertEquals("90.30€", text(row(0), R.id.totalPriceView));
        assertEquals("103.10€", total());
        click(row(1).findViewById(R.id.minusButton));
        assertEquals("96.70€", total());
        // A typed quantity of 3 gives 3 × 12.90 = 38.70 and a total of 38.70 + 6.40 = 45.10, and
        // the server gets the new counts.
        type((EditText) row(0).findViewById(R.id.countText), "3");
        assertEquals("38.70€", text(row(0), R.id.totalPriceView));
        assertEquals("45.10€", total());
        waitUntil(() -> server.worksites(MARC).get(0).equals("Maison Dupont: SPT-100=3, INT-VV=1"));
        // An unreadable quantity is shown as 1, so the total falls to 12.90 + 6.40 = 19.30, as
        // checked below.
        type((EditText) row(0).findViewById(R.id.countText), "x");
        assertEquals("1", text(row(0), R.id.countText));

        // Down to 0 asks first; cancel keeps one.
        click(row(1).findViewById(R.id.minusButton));
        assertEquals("txt_140", alertText());
        answerAlert(false);
        assertEquals("1", text(row(1), R.id.countText));
        assertEquals("19.30€", total());

        // The delete button asks the same question. Confirming removes the INT-VV row, leaving one
        // product row and the total row.
        click(row(1).findViewById(R.id.deleteButton));
        assertEquals("txt_140", alertText());
        answerAlert(true);
        assertEquals(2, list().getCount());
        assertEquals("12.90€", total());
        waitUntil(() -> server.worksites(MARC).get(0).equals("Maison Dupont: SPT-100=1"));
    }

    @Test
    public void reopensWorksiteAfterFailedItemsFetch() {
        openWorkplaces();
        offline(true);
        click(((View) row(1)).findViewById(R.id.selectButton));
        // transitioning is awaited as well, so the list that is read belongs to the new screen
        // once its transition has ended.
        waitUntil(() -> top() instanceof WorkplaceResultScreen && !app.transitioning);
        // With the items fetch failed, the list is empty, without even a total row.
        assertEquals(0, list().getCount());
        offline(false);
        app.onBackPressed();
        waitUntil(() -> top() instanceof WorkplacesScreenFragment && !app.transitioning);
        click(((View) row(1)).findViewById(R.id.selectButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen && !app.transitioning);
        // Reopened online, the items are fetched again: two product rows and the total row.
        assertEquals(3, list().getCount());
        assertEquals("90.20€", total());
    }

    @Test
    public void worksiteWithWithdrawnProductShowsTotalAndEstimate() throws Exception {
        // A product the catalogue no longer has: its lookups, the photo one too, answer 404.
        seed("\"INT-VV\": 2}", "\"INT-VV\": 2, \"OLD-1\": 1}");
        // The seed call above gives Maison Dupont a third item, OLD-1 with quantity 1, after
        // INT-VV.
        openDupont();
        // The total is the same 90.20 as without OLD-1, and with three product rows the total row,
        // which holds the estimate button, is row 3.
        assertEquals("90.20€", total());
        click(row(3).findViewById(R.id.estimateButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen && estimate().isEstimateMode());
    }

    @Test
    public void addsProductToWorksitesFromItsRecord() {
        signInAndCloseAdvert(MARC, "Premium123");
        pickWorksitesFromRecord("SPT-200");
        createWorksite("Atelier");
        // Rows 1 and 2 are Maison Dupont and the new Atelier. Both are selected before row 3's add
        // button takes the product to them.
        click(((View) row(1)).findViewById(R.id.selectButton));
        click(((View) row(2)).findViewById(R.id.selectButton));
        click(((View) row(3)).findViewById(R.id.addButton));
        waitUntil(() -> top() instanceof RecordsScreen);
        // SPT-200 is added once to each selected worksite, after Maison Dupont's existing items.
        waitUntil(() -> server.worksites(MARC).equals(Arrays.asList("Maison Dupont: SPT-100=6, INT-VV=2, SPT-200=1", "Atelier: SPT-200=1")));
    }

    /** Collects the page views PdfBuilder lays out (each passes through the pdf_container). */
    List<View> pdfPages() {
        // Call this before the action that builds the PDF. Only views added after the listener is
        // set are recorded, and removals are ignored so that pages stay in the list.
        // setOnHierarchyChangeListener holds a single listener, so any earlier one on
        // pdf_container is replaced.
        List<View> pages = new ArrayList<>();
        ((ViewGroup) app.findViewById(R.id.pdf_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                pages.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return pages;
    }

    /** The file an intent hands on through the app's FileProvider. */
    File sharedFile(Intent intent) {
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jaltenix.be.fileprovider", uri.getAuthority());
        // Only the last path segment is used, so the file must lie directly in the public Download
        // folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        assertTrue(file.isFile());
        return file;
    }

    /** The texts of the views with these ids under a page, id by id, each in layout order. */
    List<String> texts(View page, int... ids) {
        List<String> found = new ArrayList<>();
        // Results are grouped by id, not by row: all matches of the first id come first, then
        // those of the second. The comment, count, price and total texts of a page therefore come
        // in four runs.
        for (int id : ids) collect(page, id, found);
        return found;
    }

    void collect(View view, int id, List<String> found) {
        // The walk is depth-first, with each view before its children. A view with a matching id
        // must be a TextView, or the cast fails.
        if (view.getId() == id) found.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    @Test
    public void sharesWorksitePdf() throws Exception {
        openDupont();
        List<View> pages = pdfPages();
        total();
        click(row(2).findViewById(R.id.shareButton));
        // Without the storage permission it is asked for, and no PDF is made.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(pages.isEmpty());
        // clearNextStartedActivities ensures that only activities started after the permission is
        // granted are read below.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(row(2).findViewById(R.id.shareButton));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The send intent is read from the EXTRA_INTENT of the intent that was started, not from
        // that intent itself.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        try (PDDocument pdf = Loader.loadPDF(sharedFile(send))) {
            assertEquals(1, pdf.getNumberOfPages());
            // The page is 595 points wide, within 1, since ShadowPdfDocument gives each PDF page
            // the size of its PageInfo.
            assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 1);
        }
        assertEquals(1, pages.size());
        // On the page, row amounts are written without the euro sign (77.40, 12.80), and only the
        // grand total 90.20€ keeps it.
        assertEquals(Arrays.asList("77.40", "12.80"), texts(pages.get(0), R.id.totalPriceView));
        assertEquals(Arrays.asList("12.90", "6.40", "90.20€"), texts(pages.get(0), R.id.priceView));
    }

    @Test
    public void mailsWorksitePdfToRetailers() {
        // The permission is granted up front, so no permission request comes before the send
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDupont();
        total();
        click(row(2).findViewById(R.id.sendButton));
        // The wait also needs row 2's name, since the retailer list fills after the screen shows.
        waitUntil(() -> top() instanceof SendWorkplaceFragment && !text(row(2), R.id.nameView).isEmpty());
        assertEquals(Arrays.asList("txt_152 MAISON DUPONT", "Lumière Ixelles"), Arrays.asList(text(top().getView(), R.id.titleView), text(row(2), R.id.nameView)));

        click(R.id.sendButton);
        // Sending with no retailer picked and no address typed brings txt_139, which is answered
        // with false.
        assertEquals("txt_139", alertText());
        answerAlert(false);

        list().performItemClick(row(2), 2, 0);
        type(R.id.emailAddressText, " bureau@dupont.example ");
        click(R.id.sendButton);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vnd.android.cursor.dir/email_v2", mail.getType());
        // The picked retailer's address comes first, then the typed one with its spaces trimmed.
        assertArrayEquals(new String[] {"info@lumiere-ixelles.example", "bureau@dupont.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(sharedFile(mail).getName().endsWith(".pdf"));
        waitUntil(() -> top() instanceof WorkplaceResultScreen);
    }

    WorkplaceResultScreen.EstimateDocument estimate() {
        // This is only valid while a WorkplaceResultScreen is on top. The waits test instanceof
        // first, so the cast is not reached otherwise.
        return ((WorkplaceResultScreen) top()).document;
    }

    /** Picks a day in the date dialog a button opens. */
    String pickDate(View button, Calendar day) {
        click(button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, as DatePickerDialog expects, so the fields pass straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The returned text uses the dd/MM/yyyy form that the PDF assertions compare against.
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    /** The extra cost lines of the estimate total row. */
    List<View> extraLines() {
        // Only WorkplaceEstimateOtherLayout children of otherContainer count as extra lines, and
        // row(2) is looked up anew on each call.
        ViewGroup container = row(2).findViewById(R.id.otherContainer);
        List<View> lines = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WorkplaceEstimateOtherLayout) lines.add(container.getChildAt(i));
        }
        return lines;
    }

    @Test
    public void buildsEstimatePdf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDupont();
        total();
        click(row(2).findViewById(R.id.estimateButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen && estimate().isEstimateMode());
        assertEquals("95.61€", text(row(2), R.id.priceView)); // 90.20 + 6 % VAT

        // Unit prices (an unreadable one falls back to the product's price), a comment, a quantity.
        type((EditText) row(0).findViewById(R.id.priceText), "11");
        // A price of 11 gives 6 × 11 = 66.00, and 'abc' falls back to INT-VV's 6.40.
        type((EditText) row(1).findViewById(R.id.priceText), "abc");
        assertEquals(Arrays.asList("11.00€", "66.00€", "6.40€"), Arrays.asList(text(row(0), R.id.priceText), text(row(0), R.id.totalPriceView), text(row(1), R.id.priceText)));
        click(row(0).findViewById(R.id.commentButton));
        type((EditText) row(0).findViewById(R.id.commentText), "Pose comprise");
        click(row(0).findViewById(R.id.closeButton));
        // One more INT-VV gives 3 × 6.40 = 19.20.
        click(row(1).findViewById(R.id.plusButton));

        // The client, the estimate fields and dates.
        View total = row(2);
        // The total row fetched above is reused for all the typing. It is fetched again once the
        // signature result has been handled.
        for (Object[] field : new Object[][] {{R.id.estimateIdText, "D-42"}, {R.id.workplaceIdText, "Dupont"}, {R.id.nameText, "Dupont"},
                {R.id.firstNameText, "Anne"}, {R.id.addressText, "Rue Haute 3"}, {R.id.zipCodeText, "1000"}, {R.id.cityText, "Bruxelles"},
                {R.id.placeText, "Ixelles"}, {R.id.paymentText, "30 jours"}, {R.id.signatureText, "M. Dubois"}}) {
            type((EditText) total.findViewById((Integer) field[0]), (String) field[1]);
        }
        Calendar day = Calendar.getInstance();
        // The estimate date is three days ahead and the validity date two months after it, so the
        // two pickers hold different days.
        day.add(Calendar.DAY_OF_MONTH, 3);
        String date = pickDate(total.findViewById(R.id.dateButton), day);
        day.add(Calendar.MONTH, 2);
        String validity = pickDate(total.findViewById(R.id.deadlineButton), day);

        // VAT 21 %, a reduction, an extra line; an extra line brought to 0 is deleted after asking.
        click(total.findViewById(R.id.vatButton));
        ListView vat = view(R.id.listView);
        // The second VAT choice is clicked, and the later assertions show it as 21%.
        vat.performItemClick(vat.getChildAt(1), 1, 1);
        settle(600);
        type((EditText) total.findViewById(R.id.reductionPriceText), "10");
        click(total.findViewById(R.id.addFieldButton));
        // There are two extra lines. The first gets a title and 120, and the second is set to 0,
        // which asks txt_141 and, once confirmed, removes it.
        click(total.findViewById(R.id.addFieldButton));
        type((EditText) extraLines().get(0).findViewById(R.id.titleText), "Main d'oeuvre");
        type((EditText) extraLines().get(0).findViewById(R.id.priceText), "120");
        type((EditText) extraLines().get(1).findViewById(R.id.priceText), "0");
        assertEquals("txt_141", alertText());
        answerAlert(true);
        assertEquals(1, extraLines().size());

        // A signature picked from the gallery.
        click(total.findViewById(R.id.signatureButton));
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signature.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 60 × 20 PNG in the app's cache is handed back as the result of the activity
            // that the signature button started.
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle(300);

        // On screen: products 66.00 + 3 x 6.40, plus 120.00, less 10.00, with 21 % VAT.
        total = row(2);
        // The products give 85.20, then 85.20 + 120.00 = 205.20, less 10.00 = 195.20. VAT of
        // 40.992, rounded to 40.99, brings the total to 236.19.
        assertEquals(Arrays.asList("85.20€", "205.20€", "195.20€", "236.19€"), Arrays.asList(text(total, R.id.totalPriceView),
                text(total, R.id.otherPriceView), text(total, R.id.reductionPriceView), text(total, R.id.priceView)));
        assertEquals("Maison Dupont: SPT-100=6, INT-VV=2", server.worksites(MARC).get(0)); // estimate changes stay local

        List<View> pages = pdfPages();
        click(total.findViewById(R.id.pdfButton));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File file = sharedFile(send);
        assertTrue(file.getName().startsWith("Dupont"));
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        assertEquals(2, pages.size());
        View first = pages.get(0), last = pages.get(1);
        // The first page holds the product rows, listed id by id: their comments, their counts,
        // their unit prices followed by the 85.20€ subtotal, and the row totals.
        assertEquals(Arrays.asList("Pose comprise", "", "6", "3", "11.00", "6.40", "85.20€", "66.00", "19.20"), texts(first,
                R.id.commentView, R.id.countView, R.id.priceView, R.id.totalPriceView));
        // The last page has the totals, the client block with the city in upper case, the
        // reduction as '- 10.00', VAT of 40.99€ at 21%, and the place, date and signer line.
        assertEquals(Arrays.asList("DUPONT", "", "Main d'oeuvre", "", "txt_083", "txt_071 : D-42\ntxt_154 : " + date,
                "txt_174 :\nAnne Dupont\nRue Haute 3\n1000 BRUXELLES", "txt_155 : " + validity, "txt_178 : 30 jours",
                "", "120.00", "", "- 10.00", "236.19€", "195.20€", "21%", "40.99€", "txt_156 Ixelles, txt_157 " + date + "\nM. Dubois"),
                texts(last, R.id.nameView, R.id.estimateView, R.id.clientAddressView, R.id.validityDateView, R.id.paymentView,
                        R.id.totalPriceView, R.id.priceView, R.id.vatView, R.id.vatPriceView, R.id.placeView));
        // The PNG from the gallery result is drawn as the signature image on the last page.
        assertNotNull(((ImageView) last.findViewById(R.id.signatureImageView)).getDrawable());
    }

    @Test
    public void estimateAsksForMissingProfileFieldsFirst() {
        signInAndCloseAdvert("julie.peeters@example.be", "Plain123");
        pickWorksitesFromRecord("LMP-E27");
        createWorksite("Cuisine");
        // Cuisine is at row 1, so this account has no worksite listed before it.
        click(((View) row(1)).findViewById(R.id.selectButton));
        // With a single worksite, the row after it, row 2, holds the add button.
        click(((View) row(2)).findViewById(R.id.addButton));
        waitUntil(() -> top() instanceof RecordsScreen);
        openWorkplacesTab();
        click(((View) row(1)).findViewById(R.id.selectButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen);

        // The first time all twelve fields count: the website is missing, so the profile opens.
        total();
        // With one product, the total row holding the estimate button is row 1.
        click(row(1).findViewById(R.id.estimateButton));
        assertEquals("txt_035", alertText());
        // Answering false to txt_035 opens the profile form instead of the estimate.
        answerAlert(false);
        waitUntil(() -> top() instanceof SignUpFragment);
        type(R.id.websiteText, "www.peeters.example");
        click(R.id.sendButton);
        assertEquals("txt_068", alertText());
        answerAlert(false);
        // Back from the profile with its four short-list fields filled, the estimate opens.
        waitUntil(() -> top() instanceof WorkplaceResultScreen && estimate().isEstimateMode());
        // 4.95€ is the unit price filled in on the LMP-E27 row when the estimate opens.
        assertEquals("4.95€", text(row(0), R.id.priceText));

        // Later only the short list counts.
        app.onBackPressed();
        // Back leaves estimate mode but keeps the same screen, and the second estimate click then
        // opens the estimate with no alert.
        waitUntil(() -> top() instanceof WorkplaceResultScreen && !estimate().isEstimateMode());
        click(row(1).findViewById(R.id.estimateButton));
        waitUntil(() -> top() instanceof WorkplaceResultScreen && estimate().isEstimateMode());
    }
}
