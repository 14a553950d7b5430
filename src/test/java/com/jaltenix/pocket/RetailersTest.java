/*
 * Drives the Retailers tab end to end through the UiTestBase helpers, against the stub server, as
 * one premium account whose saved retailers the server records. The helpers read the shown rows of
 * the top screen's ListView by layout class (header, map, compact, expanded). They fill the
 * header's autocomplete boxes and press search. Each test then checks row names, the codes in the
 * result fragment's searchResult, the map WebView's last URL, the server's saved list and the
 * intents started. Every read comes after a waitUntil, because rows, details and alerts arrive
 * after background requests and looper turns. back() must return to the Retailers screen before
 * the next search, since header() reads the top screen.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-28: the Retailers tab, its searches, the result list and contacting a retailer. */
public class RetailersTest extends UiTestBase {
    /**
     * Every test signs in with this account, and server.myDistributors is queried with it, so save
     * and remove checks see exactly this account's saved list.
     */
    private static final String MARC = "marc.dubois@elec-dubois.be";

    /** Signs in as the premium user (saved retailers 101 and 102), closes the daily advert and opens the Retailers tab. */
    private void openRetailers() {
        signInAndCloseAdvert(MARC, "Premium123");
        // The button belongs to the activity's bars, not to a fragment, so it is looked up on app;
        // signInAndCloseAdvert has already waited for the advert to be gone.
        click(app.findViewById(R.id.retailersButton));
        waitUntil(() -> top() instanceof RetailersFragment);
    }

    /** The shown rows of the top screen's list that are of the given type. */
    @SuppressWarnings("unchecked")
    private <T extends View> List<T> rows(Class<T> type) {
        // Counts only the children currently laid out in the ListView, not the adapter's items, so
        // a row scrolled out of view is not returned.
        ListView list = top().getView().findViewById(R.id.listView);
        List<T> found = new ArrayList<>();
        // One list mixes header, map, compact and expanded rows; isInstance splits them by class,
        // and it is also what keeps the unchecked cast correct.
        for (int i = 0; i < list.getChildCount(); i++)
            if (type.isInstance(list.getChildAt(i))) found.add((T) list.getChildAt(i));
        return found;
    }

    /**
     * Collects compact names first and expanded names after, so the result does not keep screen
     * order across kinds: an expanded row shown above a compact row still comes last.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (RetailerListCompactItemLayout row : rows(RetailerListCompactItemLayout.class)) names.add(row.getNameView().getText().toString());
        for (RetailerListExpandedItemLayout row : rows(RetailerListExpandedItemLayout.class)) names.add(row.getExpandedNameView().getText().toString());
        return names;
    }

    private RetailerListExpandedItemLayout expanded() {
        // Throws if no expanded row is laid out, so callers first wait for one, or rely on a
        // single-result search that shows its row already expanded.
        return rows(RetailerListExpandedItemLayout.class).get(0);
    }

    private RetailersListMainItemLayout header() {
        // Takes the first header row among the laid-out children; it fails if the header has
        // scrolled off.
        return rows(RetailersListMainItemLayout.class).get(0);
    }

    /** Opens a search box of the header and types the text (no Done). */
    private AutoCompleteFragment typeInto(View field, String text) {
        click(field);
        // Both parts are checked because the singleton can be set while its input is still null,
        // before the box's view exists.
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getInput() != null);
        AutoCompleteFragment box = AutoCompleteFragment.getInstance();
        // Setting the text is what asks for suggestions; Done is not pressed here, so the box
        // stays open for pick().
        box.getInput().setText(text);
        settle(300);
        return box;
    }

    /** Types the text into a search box of the header and closes it with Done. */
    private void enter(View field, String text) {
        // 6 is EditorInfo.IME_ACTION_DONE; the box closing (its instance becoming null) shows that
        // the header has taken the text.
        typeInto(field, text).getInput().onEditorAction(6);
        waitUntil(() -> AutoCompleteFragment.getInstance() == null);
    }

    /** Waits for the box's suggestions, checks them and picks the one at index. */
    private void pick(AutoCompleteFragment box, List<String> wanted, int index) {
        ListView list = box.getView().findViewById(R.id.listView);
        // Waits for the exact count, so an extra or missing suggestion ends in the 15 s timeout
        // rather than in the assertions below.
        waitUntil(() -> list.getAdapter().getCount() == wanted.size());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < wanted.size(); i++) assertEquals(wanted.get(i), adapter.getItem(i));
        // performItemClick needs a row view, so the adapter builds a fresh one (null convertView);
        // the index serves as both position and id.
        list.performItemClick(adapter.getView(index, null, list), index, index);
        waitUntil(() -> AutoCompleteFragment.getInstance() == null);
    }

    /** Presses search and waits for the result list with its rows filled in. */
    private RetailerListFragment search(String... expected) {
        click(header().getSearchButton());
        // containsAll ignores order and allows extra rows; waiting on the names, not just on the
        // fragment type, covers rows that are shown before their details arrive.
        waitUntil(() -> top() instanceof RetailerListFragment && names().containsAll(Arrays.asList(expected)));
        return (RetailerListFragment) top();
    }

    private List<String> codes(RetailerListFragment screen) {
        List<String> codes = new ArrayList<>();
        // Codes come from the fragment's search model, not from the rows, so they include
        // retailers whose rows are not laid out, in the model's order.
        for (RetailerListFragment.Retailer retailer : screen.searchResult.getRetailers()) codes.add(retailer.getCode());
        return codes;
    }

    private void back() {
        click(app.findViewById(R.id.backButton));
        // Waiting for RetailersFragment makes header() point at the search header again.
        waitUntil(() -> top() instanceof RetailersFragment);
    }

    private String mapUrl(WebView map) {
        // Robolectric's shadow records the last loadUrl call; it stays null until the map row has
        // loaded one.
        return shadowOf(map).getLastLoadedUrl();
    }

    private String favoriteTitle() {
        // The title is a child of the favourite button, so it is found inside that button rather
        // than in the row.
        return ((TextView) expanded().getExpandedFavoriteButton().findViewById(R.id.expandedFavoriteTitleView)).getText().toString();
    }

    @Test
    public void myRetailersListExpandAndRemove() {
        openRetailers();
        // The saved list shows retailers 101 then 102, in the server's order.
        waitUntil(() -> names().equals(Arrays.asList("Electro Bruxelles Centre", "Lumière Ixelles")));
        // The compact address is two lines: the street, then the postcode and the city.
        assertEquals("Rue Neuve 45\n1000 Bruxelles", rows(RetailerListCompactItemLayout.class).get(0).getAddressView().getText().toString());

        click(rows(RetailerListCompactItemLayout.class).get(1).getExpandButton());
        // A non-empty phone number marks the expanded row's details as loaded; the other saved
        // retailer stays compact.
        waitUntil(() -> rows(RetailerListExpandedItemLayout.class).size() == 1 && expanded().getPhoneNumberView().getText().length() > 0);
        assertEquals("Lumière Ixelles", expanded().getExpandedNameView().getText().toString());
        assertEquals("02 640 11 22", expanded().getPhoneNumberView().getText().toString());
        assertEquals("info@lumiere-ixelles.example", expanded().getEmailAddressView().getText().toString());
        // The single-retailer map URL carries that retailer's own lat and lng.
        assertEquals("http://www.shop-locator.example/app/mobile/map/?lat=50.8333&lng=4.3667", mapUrl(expanded().getMapView()));

        click(expanded().getExpandedFavoriteButton());
        // Removing a saved retailer asks first; OK sends the removal, leaving only 101 on the
        // server and on screen.
        assertEquals(Localization.translate("txt_124"), alertText());
        answerAlert(true);
        waitUntil(() -> server.myDistributors(MARC).equals(Arrays.asList("101")));
        assertEquals(Arrays.asList("Electro Bruxelles Centre"), names());

        // The compact row's star asks too; cancelling keeps the retailer, OK removes the last one.
        click(rows(RetailerListCompactItemLayout.class).get(0).getFavoriteButton());
        // Here alertText only waits for the alert; its text is the same confirmation as above and
        // is not checked again.
        alertText();
        answerAlert(false);
        // Checked at once: cancelling sends no request, so there is nothing to wait for.
        assertEquals(Arrays.asList("101"), server.myDistributors(MARC));
        click(rows(RetailerListCompactItemLayout.class).get(0).getFavoriteButton());
        alertText();
        answerAlert(true);
        waitUntil(() -> server.myDistributors(MARC).isEmpty());
        // With no saved retailers left, the list shows its default item layout instead of rows.
        waitUntil(() -> top().getView().findViewById(R.id.retailersListDefaultItemLayout) != null);
        assertTrue(names().isEmpty());
    }

    @Test
    public void searchByNameWithSuggestions() {
        openRetailers();
        // "lumi" matches two names; picking the second starts the search at once, with no press of
        // the search button.
        pick(typeInto(header().getNameButton(), "lumi"), Arrays.asList("Lumière Ixelles", "Namur Lumière"), 1);
        waitUntil(() -> top() instanceof RetailerListFragment && names().equals(Arrays.asList("Namur Lumière")));
        assertEquals(Arrays.asList("106"), codes((RetailerListFragment) top()));
        // A single result is shown already expanded, so expanded() works without tapping expand.
        assertEquals("Rue de Fer 5\n5000 Namur", expanded().getExpandedAddressView().getText().toString());
        back();

        // Typed text confirmed with Done does not search by itself; search() presses the button,
        // and the partial name matches 101 and 105.
        enter(header().getNameButton(), "elec");
        RetailerListFragment screen = search("Electro Bruxelles Centre", "Electricité Liégeoise");
        assertEquals(Arrays.asList("101", "105"), codes(screen));
        // The result title is a translated label, then " - ", then the text as typed.
        assertEquals(Localization.translateClean("txt_040") + " - elec", screen.searchResult.getName());
    }

    @Test
    public void searchByDepartmentCityOrPostcode() {
        openRetailers();
        // The label key follows the kind of place typed: "10" gives txt_171, "gent" gives txt_061
        // and "9000" gives txt_060, each followed by " - " and the input.
        enter(header().getPlaceButton(), "10");
        RetailerListFragment screen = search("Electro Bruxelles Centre", "Lumière Ixelles");
        assertEquals(Arrays.asList("101", "102"), codes(screen));
        assertEquals(Localization.translateClean("txt_171") + " - 10", screen.searchResult.getName());
        back();

        enter(header().getPlaceButton(), "gent");
        screen = search("Elektro Gent");
        assertEquals(Localization.translateClean("txt_061") + " - gent", screen.searchResult.getName());
        back();

        enter(header().getPlaceButton(), "9000");
        screen = search("Elektro Gent");
        assertEquals(Localization.translateClean("txt_060") + " - 9000", screen.searchResult.getName());
        back();

        // The name filters the place's results.
        enter(header().getPlaceButton(), "10");
        // The place "10" alone gave 101 and 102; adding the name keeps only 102.
        enter(header().getNameButton(), "ixelles");
        screen = search("Lumière Ixelles");
        assertEquals(Arrays.asList("102"), codes(screen));
    }

    @Test
    public void searchAroundPlaceWithinRadius() {
        openRetailers();
        // The radius is disabled until a place is chosen from the suggestions.
        assertFalse(header().getDistanceSeekBar().isEnabled());
        // Unlike a picked name, a picked place only fills the header; no search starts, so
        // header() still reads the Retailers screen.
        pick(typeInto(header().getPlaceButton(), "leu"), Arrays.asList("3000 Leuven"), 0);
        assertTrue(header().getDistanceSeekBar().isEnabled());
        header().getDistanceSeekBar().setProgress(80);
        settle(300);
        // After a settle, progress 80 is shown as "40 km".
        assertEquals("40 km", header().getDistanceTextView().getText().toString());
        RetailerListFragment screen = search("Lumière Ixelles", "Electro Bruxelles Centre");
        // Results come nearest first from the picked place: 102, then 101.
        assertEquals(Arrays.asList("102", "101"), codes(screen));
        // A radius search titles its results with the label alone, with no " - " and no text.
        assertEquals(Localization.translateClean("txt_172"), screen.searchResult.getName());
        back();

        // At 0 km the nearest retailers come, nearest first.
        header().getDistanceSeekBar().setProgress(0);
        // At 0 km all six seeded retailers come back, ordered by distance, and 102 is still first.
        settle(300);
        screen = search("Lumière Ixelles");
        assertEquals(Arrays.asList("102", "101", "104", "106", "105", "103"), codes(screen));
    }

    @Test
    public void resultsMapExpandSaveAndUnsave() {
        openRetailers();
        enter(header().getPlaceButton(), "10");
        RetailerListFragment screen = search("Electro Bruxelles Centre", "Lumière Ixelles");
        // The map is its own row type, holding the WebView whose loaded URL encodes the pins.
        WebView map = rows(RetailerListMapItemLayout.class).get(0).getWebView();
        waitUntil(() -> mapUrl(map) != null);
        // Pins are numbered in the order the retailers finished loading.
        RetailerListFragment.Retailer pin1 = screen.loadedRetailers.get(1);
        // The URL message shows the whole URL on failure; the prefix fixes the pin count of 2 and
        // the centre.
        assertTrue(mapUrl(map), mapUrl(map).startsWith("http://www.retailer-map.example/app/mobile/map/v2.php?count=2&lat=50.8418&lng=4.3592&"));
        assertTrue(mapUrl(map), mapUrl(map).contains("&lat1=" + pin1.getLatitude() + "&lng1=" + pin1.getLongitude() + "&zoom=10"));

        // On a search result the star saves without an alert; the first compact row here is
        // retailer 102.
        click(rows(RetailerListCompactItemLayout.class).get(0).getFavoriteButton());
        waitUntil(() -> server.myDistributors(MARC).equals(Arrays.asList("102")));

        click(rows(RetailerListCompactItemLayout.class).get(0).getExpandButton());
        // Expanding reduces the list to that one retailer, and the map is reloaded with count=1 at
        // its coordinates.
        waitUntil(() -> names().equals(Arrays.asList("Electro Bruxelles Centre")));
        assertTrue(mapUrl(map), mapUrl(map).contains("count=1&lat=50.8503&lng=4.3517"));
        // The favourite title switches between txt_160 and txt_166 as the retailer is saved or
        // not.
        assertEquals(Localization.translateCase("txt_160", false), favoriteTitle());
        click(expanded().getExpandedFavoriteButton());
        // Saving appends to the end of the server's list, after the earlier 102.
        waitUntil(() -> server.myDistributors(MARC).equals(Arrays.asList("102", "101")));
        assertEquals(Localization.translateCase("txt_166", false), favoriteTitle());
        click(expanded().getExpandedFavoriteButton());
        waitUntil(() -> server.myDistributors(MARC).equals(Arrays.asList("102")));

        click(expanded().getCloseButton());
        // Closing the expanded row brings back both results.
        waitUntil(() -> names().size() == 2);
        // A tap on the second pin of the map opens that retailer.
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "http://www.retailer-map.example/app/mobile/map/v2.php?src=web&index=1");
        settle(300);
        waitUntil(() -> names().equals(Arrays.asList(pin1.getName())));
    }

    @Test
    public void contactRetailerByPhoneMailAndMap() {
        // The permission is granted before launch so the phone button can start an ACTION_CALL
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        openRetailers();
        // Rows can show a blank name before their details load, so this waits for both names to be
        // filled.
        waitUntil(() -> names().size() == 2 && !names().contains(""));
        click(rows(RetailerListCompactItemLayout.class).get(1).getExpandButton());
        waitUntil(() -> rows(RetailerListExpandedItemLayout.class).size() == 1 && expanded().getPhoneNumberView().getText().length() > 0);
        assertContacts("26401122", "info@lumiere-ixelles.example", "50.8333,4.3667");

        // The search is started from the saved list's header; its single result is shown expanded,
        // so no expand tap is needed.
        enter(header().getPlaceButton(), "gent");
        search("Elektro Gent");
        waitUntil(() -> expanded().getPhoneNumberView().getText().length() > 0);
        assertContacts("92256677", "verkoop@elektro-gent.example", "51.0543,3.7174");
    }

    /** Presses the expanded row's phone, e-mail and address buttons and checks the intents started. */
    private void assertContacts(String dialled, String mail, String latLng) {
        click(expanded().getPhoneNumberButton());
        // getNextStartedActivity takes started intents in order, so each button is checked
        // straight after its own tap.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Spaces go; the number keeps the code's own international prefix.
        assertTrue(call.getDataString(), call.getDataString().matches("tel:\\+\\d+") && call.getDataString().endsWith(dialled));
        click(expanded().getEmailAddressButton());
        Intent mailTo = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mailTo.getAction());
        assertEquals("mailto:" + mail, mailTo.getDataString());
        click(expanded().getAddressButton());
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The address button opens a maps query built from the retailer's latitude and longitude,
        // separated by a comma.
        assertEquals("http://maps.google.com/?q=" + latLng, maps.getDataString());
    }

    @Test
    public void searchErrors() {
        openRetailers();
        click(header().getSearchButton());
        // Searching with both fields empty is refused with txt_123, before any results screen.
        assertEquals(Localization.translate("txt_123"), alertText());
        answerAlert(false);

        enter(header().getPlaceButton(), "Brugge");
        click(header().getSearchButton());
        // A place with no retailers gives txt_122.
        assertEquals(Localization.translate("txt_122"), alertText());
        answerAlert(false);

        // Entering an empty text clears the place, so the search below uses the name alone; a name
        // with no match also gives txt_122.
        enter(header().getPlaceButton(), "");
        enter(header().getNameButton(), "xyz");
        click(header().getSearchButton());
        assertEquals(Localization.translate("txt_122"), alertText());
        answerAlert(false);
        // After a refused search the Retailers screen stays on top.
        assertTrue(top() instanceof RetailersFragment);

        // Leaving the screen before the answer: no alert comes and nothing breaks.
        View wait = app.findViewById(R.id.wait);
        enter(header().getPlaceButton(), "Brugge");
        header().getSearchButton().performClick();
        app.onBackPressed();
        // The wait view showing and then hiding proves that the request started and finished after
        // Back. Reaching Home with no alert shows that a late answer is dropped.
        waitUntil(() -> wait.getVisibility() == View.VISIBLE);
        waitUntil(() -> wait.getVisibility() == View.INVISIBLE);
        assertTrue(top() instanceof HomeScreen);
        assertTrue(AlertDialogFragment.getInstance() == null);
    }
}
