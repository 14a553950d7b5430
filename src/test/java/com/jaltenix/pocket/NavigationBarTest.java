/*
 * Checks navigation-bar actions and how the activity recovers, through a Robolectric-driven
 * NavigationController held in the shared `app` field. The tests check that switching language
 * affects later screens and server content, and that an advert link nothing can open just
 * dismisses the advert. They also check that an alert and the search dialog reappear after the
 * window is destroyed and rebuilt, and that the company call waits for the phone permission.
 * Helpers from UiTestBase (launch, click, waitUntil, top) always act on whatever activity `app`
 * currently points at.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.jaltenix.be.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationBarTest extends UiTestBase {

    @Test
    public void switchesToDutchForLaterCalls() {
        // Keeps the login fragment so the wait below can tell a rebuilt LoginScreen from this one.
        BaseFragment login = launch().getFragmentStack().peek();
        click(app.findViewById(R.id.languageButton));
        // A new LoginScreen instance on top shows the screen was recreated for the new language,
        // not just left in place.
        waitUntil(() -> top() instanceof LoginScreen && top() != login);
        assertEquals("nl", Localization.getInstance().getLanguage());
        signIn("julie.peeters@example.be", "Plain123");
        waitUntil(() -> app.presentedFragment instanceof WebScreenFragment && app.presentedFragment.getView() != null);
        WebView advert = app.presentedFragment.getView().findViewById(R.id.webView);
        // The advert HTML is loaded with loadDataWithBaseURL, so its text is read from the
        // shadow's last data rather than from a URL.
        assertTrue(shadowOf(advert).getLastLoadDataWithBaseURL().data.contains("Nieuw deze maand"));
        click(app.findViewById(R.id.accountButton));
        waitUntil(() -> top() instanceof AccountScreen);
        click(R.id.termsOfUseButton);
        waitUntil(() -> top() instanceof WebScreenFragment);
        WebView terms = top().getView().findViewById(R.id.webView);
        // The terms document path arrives URL-encoded inside the loaded address, so "/" appears as
        // %2F.
        assertTrue(shadowOf(terms).getLastLoadedUrl().endsWith("%2Fdocs%2FCGU.PDF"));
    }

    @Test
    public void advertLinkThatNoAppOpensOnlyClosesTheAdvert() {
        signIn("julie.peeters@example.be", "Plain123");
        waitUntil(() -> app.presentedFragment instanceof WebScreenFragment && app.presentedFragment.getView() != null && !app.transitioning);
        WebView advert = app.presentedFragment.getView().findViewById(R.id.webView);
        shadowOf(app.getApplication()).checkActivities(true); // no installed app takes the link
        // Calling the WebViewClient directly stands in for the user tapping the link inside the
        // advert.
        shadowOf(advert).getWebViewClient().shouldOverrideUrlLoading(advert, "market://details?id=com.example.catalogue");
        waitUntil(() -> app.presentedFragment == null && !app.transitioning);
        assertTrue(top() instanceof HomeScreen);
    }

    /** Starts the app in a new window, as after the system closed the last one. */
    private ActivityController<NavigationController> newWindow() {
        // setup() drives the activity through create, start and resume, so the returned window is
        // already on screen.
        ActivityController<NavigationController> window = Robolectric.buildActivity(NavigationController.class).setup();
        // Rebinding `app` makes every inherited helper target the new activity instead of the
        // destroyed one.
        app = window.get();
        return window;
    }

    @Test
    public void alertAndSearchBoxShowAgainAfterTheirWindowWasClosedUnderThem() {
        ActivityController<NavigationController> window = newWindow();
        waitUntil(() -> top() instanceof LoginScreen);
        signInAndCloseAdvert("julie.peeters@example.be", "Plain123");
        click(R.id.referenceButton); // nothing typed
        assertEquals(Localization.translate("txt_106"), alertText());
        // Destroying the activity while the alert is still open is the case under test: the next
        // window must be able to show the same alert again.
        window.pause().stop().destroy();
        window = newWindow(); // signs in again with the saved credentials
        waitUntil(() -> top() instanceof HomeScreen && !app.transitioning);
        click(R.id.referenceButton);
        assertEquals(Localization.translate("txt_106"), alertText());
        answerAlert(false);
        click(R.id.referenceFieldButton);
        // AutoCompleteFragment is reached through a static instance, so the later reopen also
        // checks that it is not stuck on the destroyed window.
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getView() != null);
        window.pause().stop().destroy();
        newWindow();
        waitUntil(() -> top() instanceof HomeScreen && !app.transitioning);
        click(R.id.referenceFieldButton);
        waitUntil(() -> AutoCompleteFragment.getInstance() != null && AutoCompleteFragment.getInstance().getView() != null);
    }

    @Test
    public void callsTheCompanyOnceCallsAreAllowed() {
        launch();
        click(app.findViewById(R.id.contactButton));
        waitUntil(() -> top() instanceof ContactScreen);
        click(R.id.distributionButton);
        // The first tap only requests CALL_PHONE, because the permission has not been granted yet.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction()); // no call yet
        // The grant is set in the shadow as well, so that any check of the permission on the
        // second tap also finds it granted.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE); // the user allows calls
        // Delivers the permission result by hand with request code 0, since Robolectric shows no
        // real permission dialog.
        app.onRequestPermissionsResult(0, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Localization.translate("txt_185"), ShadowToast.getTextOfLatestToast());
        click(R.id.distributionButton);
        // With the permission in place, the same button now starts an ACTION_CALL intent instead
        // of asking again.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+33100000001", call.getDataString());
    }
}
