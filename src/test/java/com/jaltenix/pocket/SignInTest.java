/*
 * Covers sign-in, automatic sign-in from stored credentials, the forgotten-password mail, the
 * three-page sign-up and the advert shown after sign-in. Fields and buttons are driven by resource
 * id through UiTestBase, and each error is read with alertText and dismissed before the next step.
 * The stub server's seeded accounts, points and outbox supply the values checked.
 */
package com.jaltenix.pocket;

import android.webkit.WebView;
import android.widget.ListView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends UiTestBase {
    @Test
    public void wrongPasswordAlertsThenSignsInToHome() {
        launch();
        type(R.id.loginText, "marc.dubois@elec-dubois.be");
        type(R.id.passwordText, "Wrong123");
        click(R.id.loginButton);
        // A wrong password gives txt_121 and leaves the account signed out.
        assertEquals(Localization.translate("txt_121"), alertText());
        answerAlert(false);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        signIn("marc.dubois@elec-dubois.be", "Premium123");
        assertTrue(AccountManager.getInstance().isLoggedIn());
        // The navigation bar shows the account's points from the server once signed in.
        assertEquals("3500", app.getNavigationBarController().getPointsTextView().getText().toString());
    }

    @Test
    public void savedCredentialsSignInAutomatically() {
        // The app reads the "credentials" preferences at start, so they are written before launch;
        // commit() writes them synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("credentials", 0).edit()
                .putString("login", "julie.peeters@example.be").putString("password", "Plain123").commit();
        launch();
        waitUntil(() -> top() instanceof HomeScreen);
        assertEquals("Peeters", AccountManager.getInstance().getLastName());
    }

    @Test
    public void forgottenPasswordMailsANewOne() {
        launch();
        click(R.id.forgottenPasswordButton);
        waitUntil(() -> top() instanceof ForgottenPasswordScreen);
        type(R.id.emailText, "marc.dubois@elec-dubois.be");
        // The abandoned request still reaches the server, which is why the outbox later holds two
        // mails.
        clickThenBack(R.id.sendButton); // the user leaves before the answer: no alert, no crash
        assertTrue(top() instanceof LoginScreen);
        assertNull(AlertDialogFragment.getInstance());
        click(R.id.forgottenPasswordButton);
        waitUntil(() -> top() instanceof ForgottenPasswordScreen);
        // An address without a domain ending is refused with txt_115.
        type(R.id.emailText, "marc.dubois@elec-dubois");
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_115"), alertText());
        answerAlert(false);
        type(R.id.emailText, "marc.dubois@elec-dubois.be");
        click(R.id.sendButton);
        assertEquals(Localization.translate("txt_116"), alertText());
        answerAlert(false);
        waitUntil(() -> top() instanceof LoginScreen);
        List<String> outbox = server.outbox();
        assertEquals(2, outbox.size());
        // The newest mail is the second one; its last line is the new password, so signing in with
        // it proves the reset took effect.
        String mail = outbox.get(1);
        signIn("marc.dubois@elec-dubois.be", mail.substring(mail.lastIndexOf('\n') + 1));
    }

    @Test
    public void signsUpOnThreePagesThenSignsIn() {
        openSignUpWithName();
        type(R.id.zipCodeText, "3000");
        pickFirst(R.id.activityButton);
        click(R.id.sendButton);
        // The e-mail check must accept a plus sign in the local part, a subdomain and an
        // upper-case ending.
        type(R.id.emailText, "anne+pro@mail.lambert-elec.BE");
        type(R.id.passwordText, "Anne2024");
        type(R.id.confirmPasswordText, "Anne2024");
        click(R.id.sendButton);
        type(R.id.phoneNumberText, "0470 00 00 01");
        type(R.id.addressText, "Bondgenotenlaan 1");
        type(R.id.cityText, "Leuven");
        click(R.id.sendButton);
        // Success shows txt_138, and dismissing it returns to the sign-in screen.
        assertEquals(Localization.translate("txt_138"), alertText());
        answerAlert(false);
        waitUntil(() -> top() instanceof LoginScreen);
        signIn("anne+pro@mail.lambert-elec.BE", "Anne2024");
        AccountManager account = AccountManager.getInstance();
        // The first option of the activity list is stored as "installateur".
        assertEquals("installateur", account.getActivity());
        assertEquals("3000", account.getPostalCode());
        assertEquals("Leuven", account.getCity());
    }

    @Test
    public void signUpChecksEachPageAndShowsTheServerRefusal() {
        openSignUpWithName();
        click(R.id.sendButton);
        // The first argument names the case that failed; the same key, txt_067, covers both a
        // missing activity and a blank postal code.
        assertEquals("activity not chosen", Localization.translate("txt_067"), alertText());
        answerAlert(false);
        pickFirst(R.id.activityButton);
        click(R.id.sendButton);
        assertEquals("postal code blank", Localization.translate("txt_067"), alertText());
        answerAlert(false);
        type(R.id.zipCodeText, "3000");
        click(R.id.sendButton);
        // Each row holds an e-mail, a password, its confirmation and the expected key. A mismatch
        // gives txt_136, a too-short, letters-only or digits-only password gives txt_125, and an
        // address without a domain ending gives txt_115.
        String[][] credentials = {{"anne@lambert-elec.be", "Anne2024", "Anne2025", "txt_136"},
                {"anne@lambert-elec.be", "Anne", "Anne", "txt_125"}, {"anne@lambert-elec.be", "AnneAnne", "AnneAnne", "txt_125"},
                {"anne@lambert-elec.be", "202420", "202420", "txt_125"}, {"anne@lambert", "Anne2024", "Anne2024", "txt_115"}};
        for (String[] c : credentials) {
            type(R.id.emailText, c[0]);
            type(R.id.passwordText, c[1]);
            type(R.id.confirmPasswordText, c[2]);
            click(R.id.sendButton);
            assertEquals(c[1] + " " + c[0], Localization.translate(c[3]), alertText());
            answerAlert(false);
        }
        type(R.id.emailText, "julie.peeters@example.be");
        click(R.id.sendButton);
        // The third page is left empty and sent with the later button; the server then refuses the
        // e-mail already used by a seeded account, with txt_137.
        click(R.id.laterButton);
        assertEquals("e-mail already used", Localization.translate("txt_137"), alertText());
    }

    @Test
    public void dailyAdvertShowsAfterSignInAndOpensItsProduct() {
        signIn("julie.peeters@example.be", "Plain123");
        // The advert is presented over Home; the view check waits until its WebView exists.
        waitUntil(() -> app.presentedFragment instanceof WebScreenFragment && app.presentedFragment.getView() != null);
        WebView advert = app.presentedFragment.getView().findViewById(R.id.webView);
        Matcher link = Pattern.compile("href=\"(slv://ref=[^\"]+)\"").matcher(shadowOf(advert).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        shadowOf(advert).getWebViewClient().shouldOverrideUrlLoading(advert, link.group(1)); // the user taps the product
        waitUntil(() -> top() instanceof RecordsScreen);
        // Opening the product also dismisses the advert, and the records screen lists that product
        // first.
        assertNull(app.presentedFragment);
        ProductLoader.ProductRecord record = ((RecordsScreen) top()).state.getRecords().get(0);
        assertEquals("LMP-E27", record.id);
        assertNotNull(record.title);
    }

    /** Opens the sign-up form from the sign-in screen and fills the name fields of its first page. */
    void openSignUpWithName() {
        launch();
        click(R.id.signUpButton);
        waitUntil(() -> top() instanceof SignUpFragment);
        type(R.id.nameText, "Lambert");
        type(R.id.firstNameText, "Anne");
        type(R.id.companyText, "Lambert Elec");
    }

    /** Picks the first option of the activity or country button's list. */
    void pickFirst(int button) {
        click(button);
        // The list opens as a presented ListScreen; choosing row 0 closes it, which is what the
        // final wait detects.
        waitUntil(() -> app.presentedFragment instanceof ListScreen && app.presentedFragment.getView() != null);
        ListView list = view(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil(() -> app.presentedFragment == null);
    }
}
