package com.jaltenix.pocket;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(controller.getFragmentStack().peek() instanceof LoginScreen);
        assertNotNull(controller.getToolbarController().getView());
        assertNotNull(controller.getNavigationBarController().getView());
        assertNotNull(controller.findViewById(com.jaltenix.be.R.id.loginButton));
    }
}
