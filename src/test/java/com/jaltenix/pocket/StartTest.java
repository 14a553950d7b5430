/*
 * Builds the activity directly with Robolectric, without UiTestBase's server or singleton reset,
 * and advances the main looper by 3 s so the launch screen hands over to sign-in. The second test
 * plants non-JSON stored translations and checks that start-up still reaches sign-in, with
 * translate returning keys unchanged.
 */
package com.jaltenix.pocket;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchScreenHandsOverToLoginWithBarsCreated() {
        NavigationController controller = Robolectric.buildActivity(NavigationController.class).setup().get();
        assertTrue(controller.getApplication() instanceof SLVApplication);
        assertTrue(controller.getFragmentStack().peek() instanceof LaunchScreen);

        // Three seconds of looper time are enough here for the launch screen to be replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(controller.getFragmentStack().peek() instanceof LoginScreen);
        assertNotNull(controller.getToolbarController().getView());
        assertNotNull(controller.getNavigationBarController().getView());
        assertNotNull(controller.findViewById(com.jaltenix.be.R.id.loginButton));
    }

    @Test
    public void startsWithKeysWhenStoredTranslationsAreNotJson() {
        // A previous start stored the server's answer, which was not JSON (e.g. a maintenance page).
        Localization.instance = null;
        // Both statics are cleared so this start reads the stored value afresh instead of reusing
        // translations from an earlier test.
        Localization.translations = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("localization", 0).edit()
                .putString("LanguageJson", "<html><body>503</body></html>").commit();
        NavigationController controller = Robolectric.buildActivity(NavigationController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(controller.getFragmentStack().peek() instanceof LoginScreen);
        // With no usable translations, translate returns the key itself.
        assertEquals("txt_185", Localization.translate("txt_185"));
    }
}
