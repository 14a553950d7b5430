package com.jaltenix.pocket;

import com.jaltenix.pocket.api.AccountManager;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SignInTest extends UiTestBase {
    @Test
    public void signsInToHome() {
        signIn("marc.dubois@elec-dubois.be", "Premium123");
        assertTrue(AccountManager.getInstance().isLoggedIn());
    }
}
