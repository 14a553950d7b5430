/*
 * Base for the UI tests: before each test it clears the app's static singletons and FileProvider's
 * root cache, starts a fresh StubServer and puts its address in the pocket.baseUrl system
 * property. After the test it stops the server and points the property at port 1. Helpers act on
 * the activity app, set by launch, and on the top fragment or presented fragment. Everything waits
 * through waitUntil, which turns the main looper in 100 ms steps and sleeps briefly so background
 * requests can answer, for up to 15 s. seed must run before launch; launch or signIn must run
 * before any view helper.
 */
package com.jaltenix.pocket;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.AdvertisingManager;
import com.jaltenix.pocket.api.ApiClient;
import com.jaltenix.pocket.api.Basket;
import com.jaltenix.pocket.api.ProFavorites;
import com.jaltenix.pocket.api.ProductFavorites;
import com.jaltenix.pocket.api.WorksiteManager;
import com.jaltenix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the host does, against the replacement server, and acts as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class UiTestBase {
    /**
     * seed() replaces this server, so tests must read the field each time rather than keep an
     * earlier reference.
     */
    protected StubServer server;
    /**
     * Null until launch(); signIn() launches when it is still null.
     */
    protected NavigationController app;

    @Before
    public void startServer() throws Exception {
        // The app's singletons outlive one test in the same sandbox: start each test afresh.
        for (Class<?> type : new Class<?>[] {AlertDialogFragment.class, AutoCompleteFragment.class, Localization.class,
                AccountManager.class, AdvertisingManager.class, ApiClient.class, Basket.class, ProFavorites.class,
                ProductFavorites.class, WorksiteManager.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and every test fails in @Before.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The FileProvider's roots, cached in a static map, must not outlive an earlier test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new StubServer();
        // start() returns the base URL that the property carries.
        System.setProperty("pocket.baseUrl", server.start());
    }

    @After
    public void stopServer() {
        server.stop();
        // Pointing at port 1 keeps any request made after the test away from the next test's
        // server.
        System.setProperty("pocket.baseUrl", "http://127.0.0.1:1");
    }

    /** Restarts the server on the seed with one text replaced (before the app starts). */
    protected void seed(String text, String replacement) throws IOException {
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        // String.replace changes every occurrence of the plain text, with no regex.
        String json = new String(Files.readAllBytes(StubServer.defaultSeed().toPath()), StandardCharsets.UTF_8);
        Files.write(seed.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts.
        server.stop();
        server = new StubServer(seed);
        System.setProperty("pocket.baseUrl", server.start());
    }

    /** Starts the app and waits for the sign-in screen. */
    protected NavigationController launch() {
        app = Robolectric.buildActivity(NavigationController.class).setup().get();
        waitUntil(() -> top() instanceof LoginScreen);
        return app;
    }

    /** Signs in through the sign-in screen and waits for the home screen. */
    protected void signIn(String login, String password) {
        // Launches only if no activity exists, so a test can call launch() first without creating
        // a second activity.
        if (app == null) launch();
        type(com.jaltenix.be.R.id.loginText, login);
        type(com.jaltenix.be.R.id.passwordText, password);
        click(com.jaltenix.be.R.id.loginButton);
        waitUntil(() -> top() instanceof HomeScreen);
    }

    /** Signs in, then closes the daily advert that shows after sign-in with Back, as a user would. */
    protected void signInAndCloseAdvert(String login, String password) {
        signIn(login, password);
        // Back is pressed only once the advert is presented and no transition runs, and the wait
        // after it checks the same for its removal.
        waitUntil(() -> app.presentedFragment != null && !app.transitioning);
        app.onBackPressed();
        waitUntil(() -> app.presentedFragment == null && !app.transitioning);
    }

    protected BaseFragment top() {
        return app.getFragmentStack().peek();
    }

    /** Lets the main looper and the app's background requests run until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 15 s. Each round idles 100 ms of looper time and then
        // sleeps 10 ms of real time, so other threads can deliver answers.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            settle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is tested before any idling. After it holds, 600 ms more are idled: for
        // example, true on the third check means 200 ms in the loop plus this 600.
        settle(600);
    }

    protected void settle(long millis) {
        // idleFor advances the looper's clock and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the presented fragment, else of the top screen. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View found = null;
        // A presented fragment is searched first; if it lacks the id, the top screen is searched
        // instead.
        if (app.presentedFragment != null && app.presentedFragment.getView() != null)
            found = app.presentedFragment.getView().findViewById(id);
        if (found == null) found = top().getView().findViewById(id);
        // The failure names the resource entry so a missing view is easy to identify.
        if (found == null) fail("no view " + app.getResources().getResourceEntryName(id));
        return (T) found;
    }

    protected void type(int id, String text) {
        type((EditText) view(id), text);
    }

    /**
     * Taps a field, types and presses Done. The window's focus is the field while it is typed in,
     * as on a device (Robolectric's Activity.getCurrentFocus does not follow focus by itself).
     */
    protected void type(EditText field, String text) {
        click(field);
        field.requestFocus();
        // Focus is set by hand while typing and cleared after Done, so no field stays current for
        // the next step.
        shadowOf(app).setCurrentFocus(field);
        field.setText(text);
        field.onEditorAction(6);
        shadowOf(app).setCurrentFocus(null);
        settle(300);
    }

    protected void click(int id) {
        click(view(id));
    }

    /** Taps the button, presses Back before the server answers, and waits until the answer has been handled. */
    protected void clickThenBack(int id) {
        // performClick is not followed by a settle, so Back is pressed before the request can be
        // answered.
        view(id).performClick();
        app.onBackPressed();
        View wait = app.findViewById(com.jaltenix.be.R.id.wait); // fading in since the tap, hidden again after the answer
        // Requiring no animation as well means a fade still running does not count as hidden.
        waitUntil(() -> wait.getVisibility() == View.INVISIBLE && wait.getAnimation() == null);
    }

    protected void click(View view) {
        view.performClick();
        // 600 ms of looper time let the tap's effects run before the next step.
        settle(600);
    }

    /** Waits for an alert and gives its description. */
    protected String alertText() {
        waitUntil(() -> AlertDialogFragment.getInstance() != null && AlertDialogFragment.getInstance().getView() != null);
        return ((TextView) AlertDialogFragment.getInstance().getView().findViewById(com.jaltenix.be.R.id.descriptionView)).getText().toString();
    }

    /** Presses the alert's OK button, or its only button. */
    protected void answerAlert(boolean ok) {
        View alert = AlertDialogFragment.getInstance().getView();
        // false presses cancelButton, which the tests also use to dismiss one-button alerts.
        click(alert.findViewById(ok ? com.jaltenix.be.R.id.okButton : com.jaltenix.be.R.id.cancelButton));
        // Waiting for the singleton to clear keeps a later alertText from reading this alert.
        waitUntil(() -> AlertDialogFragment.getInstance() == null);
    }
}
