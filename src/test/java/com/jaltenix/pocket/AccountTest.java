/*
 * Signs in to the app under Robolectric and drives its account screens as a user would, through
 * UiTestBase's click, type, alert and wait helpers. Each test then checks both what the app shows
 * and what the test server stored. Screens change and requests run asynchronously, so every
 * navigation is followed by waitUntil on the top screen before the next step. serverProfile and
 * the one-element-array lambdas read the server through the app's own ApiClient session, so they
 * see what the signed-in account sees. The app's singletons, its preferences and the
 * pocket.baseUrl system property are shared with the app and set here to reach particular states.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image encoding for the logo
public class AccountTest extends UiTestBase {

    @Test
    public void seventhHomeVisitAsksForMissingDetailsAndFavouritesWaitForThem() {
        // Seeding the counter at 6 makes the home visit right after sign-in the one that asks for
        // the missing details (txt_108). commit writes before returning, so the app reads the
        // seeded value.
        RuntimeEnvironment.getApplication().getSharedPreferences("home", Context.MODE_PRIVATE).edit().putInt("check", 6).commit();
        signIn("sarah.claes@example.be", "Later123");
        assertEquals(Localization.translate("txt_108"), alertText());
        // The false answer still opens the sign-up form, and backing out of it leaves the details
        // missing.
        answerAlert(false);
        waitUntil(() -> top() instanceof SignUpFragment);
        click(app.findViewById(R.id.backButton));
        waitUntil(() -> top() instanceof HomeScreen);
        // With the details still missing, favourites leads to the sign-up form rather than to
        // results.
        click(app.findViewById(R.id.favoritesButton));
        waitUntil(() -> top() instanceof SignUpFragment);
        type(R.id.phoneNumberText, "0475 44 55 66");
        type(R.id.addressText, "Naamsestraat 5");
        type(R.id.cityText, "Leuven");
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_068"), alertText());
        answerAlert(false);
        waitUntil(() -> top() instanceof HomeScreen);
        // The server must hold the three typed fields and keep the surname it already had, so
        // sending the form does not blank fields the user left alone.
        Map<?, ?> profile = serverProfile();
        assertEquals("0475 44 55 66", profile.get("mobile"));
        assertEquals("Naamsestraat 5", profile.get("adresse"));
        assertEquals("Leuven", profile.get("ville"));
        assertEquals("Claes", profile.get("nom"));
        // Once the details are complete, the same button goes straight to the results screen.
        click(app.findViewById(R.id.favoritesButton));
        waitUntil(() -> top() instanceof ResultScreen);
    }

    @Test
    public void editsProfileAndLogo() throws Exception {
        signIn("marc.dubois@elec-dubois.be", "Premium123");
        openAccount();
        click(R.id.infoButton);
        waitUntil(() -> top() instanceof SignUpFragment);
        type(R.id.companyText, "Dubois Elec SA");
        type(R.id.cityText, "Bruxelles");
        click(R.id.logoButton);
        // peek leaves the started intent recorded, and that same intent is handed to receiveResult
        // so the app matches the answer to its request.
        Intent pick = shadowOf(app).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
        ContentValues image = new ContentValues(); // a picture in the device's gallery
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row's content Uri is what the gallery answers with, as a gallery app would.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_068"), alertText());
        answerAlert(false);
        Map<?, ?> profile = serverProfile();
        assertEquals("Dubois Elec SA", profile.get("societe"));
        assertEquals("Bruxelles", profile.get("ville"));
        // A one-element array lets the callback, which runs once the request completes, hand the
        // logo's path back to the polling wait.
        final String[] path = new String[1];
        ApiClient.getInstance().getUserLogo((result, json, code) -> path[0] = result);
        waitUntil(() -> path[0] != null);
        // The path is relative to the server's base URL. The stored image must have the width and
        // height of the logo the app now holds.
        try (InputStream in = new URL(server.getBaseUrl() + "/" + path[0]).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in), logo = AccountManager.getInstance().getLogo();
            assertEquals(logo.getWidth(), stored.getWidth());
            assertEquals(logo.getHeight(), stored.getHeight());
        }
    }

    @Test
    public void rejectedFieldIsRolledBackAndNamed() {
        signIn("marc.dubois@elec-dubois.be", "Premium123");
        openAccount();
        click(R.id.infoButton);
        waitUntil(() -> top() instanceof SignUpFragment);
        // The address typed here is already used by another account, so the server refuses it
        // while accepting the city sent in the same form.
        type(R.id.emailText, "julie.peeters@example.be");
        type(R.id.cityText, "Bruxelles");
        click(R.id.sendButton);
        // The alert is the cleaned txt_181 text followed by the rejected field's name, txt_197.
        assertEquals(Localization.translateClean("txt_181") + Localization.translate("txt_197"), alertText());
        // The app rolls its own copy of the email back, and the server keeps the old address yet
        // stores the accepted city.
        assertEquals("marc.dubois@elec-dubois.be", AccountManager.getInstance().getEmail());
        Map<?, ?> profile = serverProfile();
        assertEquals("marc.dubois@elec-dubois.be", profile.get("mail"));
        assertEquals("Bruxelles", profile.get("ville"));
    }

    @Test
    public void changesPasswordThenSignsInWithIt() {
        signInAndCloseAdvert("julie.peeters@example.be", "Plain123");
        openAccount();
        click(R.id.passwordButton);
        waitUntil(() -> top() instanceof ChangePasswordScreen);
        // Each row holds the previous password, the new one and the expected message key. Too
        // short, no digits and digits only all give txt_125, and a wrong previous password gives
        // txt_126.
        String[][] attempts = {{"Plain123", "shrt1", "txt_125"}, {"Plain123", "nodigits", "txt_125"},
                {"Plain123", "12345678", "txt_125"}, {"Wrong123", "Julie2025", "txt_126"}};
        for (String[] a : attempts) {
            type(R.id.previousText, a[0]);
            type(R.id.passwordText, a[1]);
            click(R.id.changeButton);
            // The new password serves as the assertion message, so a failure names the attempt.
            assertEquals(a[1], Localization.translate(a[2]), alertText());
            answerAlert(false);
        }
        type(R.id.previousText, "Plain123");
        type(R.id.passwordText, "Julie20?"); // its sign-in's Base64 ends with "/"
        click(R.id.changeButton);
        assertEquals(Localization.translate("txt_127"), alertText());
        answerAlert(false);
        waitUntil(() -> top() instanceof AccountScreen);
        click(R.id.logoutButton);
        waitUntil(() -> top() instanceof LoginScreen);
        // After a change and a logout, the saved credentials hold the new password, and signing in
        // with it works.
        assertEquals("Julie20?", app.getSharedPreferences("credentials", 0).getString("password", null));
        signIn("julie.peeters@example.be", "Julie20?");
        openAccount();
        click(R.id.passwordButton);
        waitUntil(() -> top() instanceof ChangePasswordScreen);
        type(R.id.previousText, "Julie20?");
        type(R.id.passwordText, "Julie2026");
        clickThenBack(R.id.changeButton); // the user leaves before the answer: no alert, no crash
        assertTrue(top() instanceof AccountScreen);
        assertNull(AlertDialogFragment.getInstance());
        // The change still completes and is saved even though the screen that asked for it is
        // gone.
        assertEquals("Julie2026", app.getSharedPreferences("credentials", 0).getString("password", null));
    }

    @Test
    public void opensPrivacyPolicyAndTermsInTheWebScreen() {
        signIn("marc.dubois@elec-dubois.be", "Premium123");
        openAccount();
        click(R.id.policyButton);
        waitUntil(() -> top() instanceof WebScreenFragment);
        // The policy PDF opens in the in-app WebView through a viewer URL that carries the
        // document's address, encoded with Uri.encode.
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url="
                + Uri.encode("http://www.company-docs.example/backoffice_be/app/mobile/docs/Politique-de-confidentialite.pdf"), loadedUrl());
        click(app.findViewById(R.id.backButton));
        waitUntil(() -> top() instanceof AccountScreen);
        click(R.id.termsOfUseButton);
        waitUntil(() -> top() instanceof WebScreenFragment);
        // Only the tail is checked here; the viewer prefix is the one asserted for the policy
        // above.
        assertTrue(loadedUrl().endsWith("&url=" + Uri.encode("http://www.company-docs.example/backoffice_be/app/mobile/docs/CGUFR.PDF")));
    }

    @Test
    public void logsOutAndTheServerSessionEnds() {
        signInAndCloseAdvert("marc.dubois@elec-dubois.be", "Premium123");
        openAccount();
        System.setProperty("pocket.baseUrl", "http://127.0.0.1:1"); // the server cannot be reached
        clickThenBack(R.id.logoutButton); // the user leaves before the answer: no alert, no crash
        // Going back from the account screen returns to home, and no dialog is left behind by the
        // failed request.
        assertTrue(top() instanceof HomeScreen);
        assertNull(AlertDialogFragment.getInstance());
        openAccount();
        click(R.id.logoutButton);
        // With the server still unreachable, a logout tapped while the screen stays open shows
        // txt_128 and keeps the session.
        assertEquals(Localization.translate("txt_128"), alertText());
        answerAlert(false);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        System.setProperty("pocket.baseUrl", server.getBaseUrl());
        // With the base URL restored, the same button logs out and returns to the login screen.
        click(R.id.logoutButton);
        waitUntil(() -> top() instanceof LoginScreen);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        final int[] code = new int[1];
        // A request made after logout gets 401, showing that the server ended the session and not
        // only the app. A status of 0 means no answer yet.
        ApiClient.getInstance().getUser((result, json, status) -> code[0] = status);
        waitUntil(() -> code[0] != 0);
        assertEquals(401, code[0]);
    }

    String loadedUrl() {
        // Reads the URL last passed to the top screen's WebView, as recorded by Robolectric's
        // shadow.
        return shadowOf((WebView) top().getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    void openAccount() {
        click(app.findViewById(R.id.accountButton));
        waitUntil(() -> top() instanceof AccountScreen);
    }

    /** The profile the server holds for the app's session (GET user, as the app sends it). */
    Map<?, ?> serverProfile() {
        final Object[] reply = new Object[1];
        // Keeps the callback's parsed JSON. The wait continues while it is null, so the reply must
        // carry a body.
        ApiClient.getInstance().getUser((result, json, code) -> reply[0] = json);
        waitUntil(() -> reply[0] != null);
        return (Map<?, ?>) reply[0];
    }
}
