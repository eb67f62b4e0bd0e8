/*
 * Checks the main screen after a launch with saved credentials. It covers the account fields, the
 * service and server spinners filled from the server's data, the latency shown for a server, a
 * refresh that goes back through the splash screen, and the drawer's links and logout. Assertions
 * read Host.screen(), so a spinner is checked as "name: selected of [items]". Stored preferences
 * persist across new Host instances within one test, and the second launch in the first test
 * depends on that.
 */
package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvidor.lite.Activities.LoginActivity;
import com.lorvidor.lite.Activities.MainActivity;
import com.lorvidor.lite.Activities.SplashScreenActivity;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 4 to 7: the main screen, its services and servers, refresh and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void showsTheAccountAndTheServerMessageOncePerVersion() throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        // The username is shown in the view named txtConnectionTime.
        host.assertShows("txtConnectionTime: alice\n");
        host.assertShows("txtExpireDate: 2099-12-31\n");
        host.assertShows("message: Welcome to LorviDor Lite");
        host.perform("dialog OK");

        // The second launch keeps the saved login and the preferences from the first launch, so
        // the message dismissed with OK must not appear again.
        String screen = new Host().launch().screen();
        assertFalse(screen, screen.contains("Welcome to LorviDor Lite"));
    }

    @Test
    public void listsTheServicesAndOnlyTheEnabledServersOfTheChosenOne() throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        host.assertShows("spnServices: OpenVPN of [OpenVPN, Cisco, OpenSpeed+, TelePlus, ShadowGram, Telescope]");
        host.perform("select spnServices Cisco");
        // The closing bracket and newline make Amsterdam the only server allowed in the list.
        host.assertShows("spnServers: Amsterdam of [Amsterdam]\n");
        String latency = latency(host);
        // Expects a number followed by ms, e.g. "12.5ms".
        assertTrue(latency, latency.matches("[0-9.]+ms"));

        host.perform("select spnServices OpenVPN");
        // For OpenVPN the screen shows "N/A" instead of a ping result.
        assertEquals("N/A", latency(host));
    }

    /** The ping runs on MainActivity's own thread: waits for its answer to reach the screen. */
    private static String latency(Host host) {
        Pattern line = Pattern.compile("txtLatency: (.+)\n");
        // Polls for up to 100 rounds of run(), and each run returns after about five quiet rounds,
        // so the wait is bounded.
        for (int i = 0; i < 100; i++) {
            Matcher matcher = line.matcher(host.screen());
            if (matcher.find()) {
                return matcher.group(1);
            }
            host.run();
        }
        throw new AssertionError("no latency shown:\n" + host.screen());
    }

    @Test
    public void theLastServiceIsPreselected() throws Exception {
        // A lower-case key stored before launch must preselect Telescope and list its only server,
        // Zurich.
        SharedPreferenceHelper.setSharedPreferenceString(RuntimeEnvironment.getApplication(), "LAST_SERVICE", "telescope");
        Host host = new Host().launch("alice", "alice-pass");
        host.assertShows("spnServices: Telescope of");
        host.assertShows("spnServers: Zurich of [Zurich]");
    }

    @Test
    public void refreshReloadsThroughTheSplashOrSaysItCannot() throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        // Cleared so that opened lists only what the refresh starts.
        host.opened.clear();
        host.perform("click imgRefresh");
        assertEquals(List.of(SplashScreenActivity.class, MainActivity.class), host.opened);

        // Only the primary address is stopped, and the refresh must still report that it cannot
        // clear the cache.
        Host.api.stop(Host.PRIMARY);
        try {
            host.perform("click imgRefresh");
            host.assertShows("message: Unable to clear your cache at this moment");
        } finally {
            Host.api.listen(Host.PRIMARY);
        }
    }

    @Test
    public void drawerOpensLinksAndLogsOut() throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        host.perform("nav nav_telegram_channel");
        host.perform("nav nav_support_request");
        // Drawer links are recorded in the order they were tapped.
        assertEquals(List.of("https://t.me/lorvidor_channel", "https://t.me/lorvidor_support"), host.browsed);

        host.perform("nav nav_logout");
        assertEquals(LoginActivity.class, host.activity().getClass());
        Context app = RuntimeEnvironment.getApplication();
        // Logging out removes both saved credentials.
        assertNull(SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", null));
        assertNull(SharedPreferenceHelper.getSharedPreferenceString(app, "PASSWORD", null));
    }
}
