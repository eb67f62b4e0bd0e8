/*
 * Exercises the login screen. Each test launches without saved credentials, types into the two
 * fields, taps login and checks where the app ends up and what it shows or opens. Refusals differ
 * by the account the API server holds for each username, and links are checked through Host's
 * browsed list. The API server is static and shared, so the test that stops it restarts both
 * addresses in a finally block.
 */
package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorvidor.lite.Activities.MainActivity;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 2 and 3: logging in, its answers, and the login screen's links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Makes a new Host on each call, so each refusal in a test starts from a fresh launch.
     */
    private Host login(String username, String password) throws Exception {
        Host host = new Host().launch();
        host.perform("type txtUsername " + username);
        host.perform("type txtPassword " + password);
        host.perform("click btnLogin");
        return host;
    }

    @Test
    public void goodCredentialsAreSavedAndOpenTheMainScreen() throws Exception {
        Host host = login("alice", "alice-pass");
        assertEquals(MainActivity.class, host.activity().getClass());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("alice", SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", null));
        assertEquals("alice-pass", SharedPreferenceHelper.getSharedPreferenceString(app, "PASSWORD", null));

        // Logs out between the two logins so the second one starts logged out. Its password holds
        // "&" and must still reach the main screen.
        SharedPreferenceHelper.setLoggedOut(app);
        assertEquals(MainActivity.class, login("dave", "salt&pepper").activity().getClass());
    }

    @Test
    public void eachRefusalIsShownOnTheLoginScreen() throws Exception {
        // The empty password leaves the field empty, since "type txtPassword " is trimmed to two
        // words.
        login("alice", "").assertShows("snackbar_text: Please Fill Username/Password Fields");
        login("alice", "nope").assertShows("snackbar_text: Invalid Username / Password");

        Host expired = login("bob", "bob-pass");
        expired.assertShows("snackbar_action: Recharge Now");
        // Pressing the snackbar action opens the recharge link.
        expired.perform("snackbar");
        assertEquals(List.of("https://main-host.example/account/recharge"), expired.browsed);

        Host locked = login("carol", "carol-pass");
        locked.assertShows("message: Your account has been locked for security reasons");
        locked.perform("dialog Contact Support");
        assertEquals(List.of("https://main-host.example/support/locked"), locked.browsed);
    }

    @Test
    public void unreachableServersOfferRetry() throws Exception {
        Host host = new Host().launch();
        // Both addresses are stopped only after launch, so the login request is the first thing to
        // fail.
        Host.api.stop(Host.PRIMARY);
        Host.api.stop(Host.BACKUP);
        try {
            host.perform("type txtUsername alice");
            host.perform("type txtPassword alice-pass");
            host.perform("click btnLogin");
            host.assertShows("message: Unable to access to the server");
            // Only the primary comes back before Retry, so the retry must succeed through it.
            Host.api.listen(Host.PRIMARY);
            host.perform("dialog Retry");
            assertEquals(MainActivity.class, host.activity().getClass());
        } finally {
            // Restores both addresses even when an assertion fails, because the static server is
            // reused by later Hosts.
            Host.api.listen(Host.PRIMARY);
            Host.api.listen(Host.BACKUP);
        }
    }

    @Test
    public void linksOpenTheSettingsUrls() throws Exception {
        Host host = new Host().launch();
        host.perform("click txtForgetPassword");
        host.perform("click btnBuyAccount");
        assertEquals(List.of("https://main-host.example/account/password", "https://main-host.example/account/recharge"),
                host.browsed);
    }
}
