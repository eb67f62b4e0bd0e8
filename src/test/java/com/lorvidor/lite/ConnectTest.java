/*
 * Drives the connect flow end to end. Each test launches with saved credentials, picks a service
 * and a server on the main screen, presses connect, then checks the screen, the engine the service
 * hands off to and any config file the app wrote to its files directory. Every Host.perform runs
 * the looper after its action, so each check sees the app settled. Engine state such as
 * VpnStatus.mLastLevel is static, and each Host constructor resets it before a test reads it.
 */
package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvidor.lite.Activities.ConnectedActivity;
import com.lorvidor.lite.Activities.MainActivity;
import com.lorvidor.lite.Services.DigitalResistanceService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 8 to 12: each service connects through its engine, and the connected screen disconnects. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Builds a fresh Host on each call, so a test that calls it twice checks the second connection
     * from a new start. Spinner choices are matched by their shown text, and the click's run()
     * lets the connection finish before returning.
     */
    private Host connect(String service, String server) throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        host.perform("select spnServices " + service);
        host.perform("select spnServers " + server);
        host.perform("click btnConnect");
        return host;
    }

    /**
     * The expected text is three consecutive lines of Host.screen(), so the views must also sit in
     * this order with nothing shown between them. For server "Zurich" and service "Telescope",
     * "txtCurrentServer: Zurich" must be followed by "txtCurrentService: Telescope" and then the
     * username line.
     */
    private static void assertConnected(Host host, String server, String service) {
        assertEquals(ConnectedActivity.class, host.activity().getClass());
        host.assertShows("txtCurrentServer: " + server + "\ntxtCurrentService: " + service + "\ntxtUsername: alice\n");
    }

    /**
     * Reads a file the app wrote under its own files directory as text in the platform's default
     * charset. A missing file makes Files.readAllBytes throw, which fails the test.
     */
    private static String config(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    @Test
    public void openVpnDownloadsParsesAndLaunchesTheProfile() throws Exception {
        Host host = connect("OpenVPN", "Frankfurt");
        assertConnected(host, "Frankfurt", "OpenVPN");
        // The Host constructor resets mLastLevel to LEVEL_NOTCONNECTED, so LEVEL_CONNECTED here
        // can only come from this connection.
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);
    }

    @Test
    public void openVpnProfileErrorsAreShown() throws Exception {
        // The dialog for the unparsable profile is closed before the second attempt, and the app
        // stays on MainActivity through both failures.
        Host host = connect("OpenVPN", "Broken Profile");
        host.assertShows("message: Unable to parse profile");
        host.perform("dialog Close");
        host.perform("select spnServers Missing Profile");
        host.perform("click btnConnect");
        host.assertShows("message: Unable to retrieve vpn profile");
        assertEquals(MainActivity.class, host.activity().getClass());
    }

    @Test
    public void ciscoConnectsThroughOpenConnect() throws Exception {
        assertConnected(connect("Cisco", "Amsterdam"), "Amsterdam", "Cisco");
    }

    @Test
    public void openSpeedConnectsThroughStrongswanOrSaysItCannot() throws Exception {
        Host host = connect("OpenSpeed+", "London");
        assertConnected(host, "London", "OpenSpeed+");
        // The strongswan profile carries the shared username from the server data, not the name
        // the user logged in with.
        assertEquals("shared-user", host.service(VpnStateService.class).getProfile().getUsername());

        // A server with no address must fail with a snackbar instead of opening the connected
        // screen.
        host = connect("OpenSpeed+", "No Address");
        host.assertShows("snackbar_text: Unable to establish VPN connection");
    }

    @Test
    public void telegramProxiesRunTheirDaemons() throws Exception {
        Host host = connect("TelePlus", "Helsinki");
        assertConnected(host, "Helsinki", "TelePlus");
        host.assertShows("-- notification: LorviDor | Service is Running [Set Proxy]");
        // Only the start of the JSON is compared, so any fields after obfs_param do not matter.
        // Its local_port 9090 is the port the Set Proxy link below points at.
        assertTrue(config("ssr-telegram.conf").startsWith("{\"server\": \"fi1.main-host.example\", \"server_port\": 8388, "
                + "\"local_port\": 9090, \"password\": \"tp-secret\", \"method\":\"aes-256-cfb\", \"timeout\": 600, "
                + "\"protocol\": \"auth_aes128_md5\", \"obfs\": \"tls1.2_ticket_auth\", \"obfs_param\": \"cdn.main-host.example\""));
        host.perform("dialog Set Proxy");
        assertEquals(List.of("https://t.me/socks?server=127.0.0.1&port=9090"), host.browsed);

        host = connect("ShadowGram", "Stockholm");
        assertConnected(host, "Stockholm", "ShadowGram");
        assertTrue(config("ss-local-telegram.conf").startsWith("{\"server\": \"se1.main-host.example\", \"server_port\": 8389, "
                + "\"local_port\": 9090, \"password\": \"sg-secret\", \"method\":\"chacha20-ietf-poly1305\""));

        host = connect("Telescope", "Zurich");
        assertConnected(host, "Zurich", "Telescope");
        host.assertShows("message: Tap on Set Proxy");
        // The stunnel config must map local port 9090 to port 443 of the server, as two
        // consecutive lines.
        assertTrue(config("stunnel-telegram.conf").contains("accept = 127.0.0.1:9090\nconnect = ch1.main-host.example:443\n"));
    }

    @Test
    public void disconnectStopsEveryEngine() throws Exception {
        Host host = connect("OpenSpeed+", "London");
        host.perform("click btn_disconnect");
        assertEquals(MainActivity.class, host.activity().getClass());
        // One disconnect is checked against every engine, not only the one that connected:
        // strongswan, OpenVPN, openconnect and the proxy service.
        assertEquals(VpnStateService.State.DISABLED, host.service(VpnStateService.class).getState());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertEquals(6, host.service(app.openconnect.core.OpenVpnService.class).getConnectionState());
        assertFalse(host.service(DigitalResistanceService.class).isConnected());

        host = connect("Telescope", "Zurich");
        host.perform("click btn_disconnect");
        assertEquals(MainActivity.class, host.activity().getClass());
        // The screen is passed as the failure message, so any notification left over after the
        // proxy stops is shown.
        assertFalse(host.screen(), host.screen().contains("notification"));
    }

    @Test
    public void cancellingTheConnectingDialogStopsTheVpn() throws Exception {
        Host host = new Host().launch("alice", "alice-pass");
        host.perform("select spnServices OpenSpeed+");
        // Clicks the view directly rather than through perform, which would run the looper and let
        // the connection finish. This way the connecting dialog is still up when the next line
        // checks it.
        host.activity().findViewById(R.id.btnConnect).performClick();
        host.assertShows("message: Connecting To Service...");
        // With the dialog showing, back goes to the dialog rather than the activity, and
        // cancelling must leave strongswan disabled.
        host.perform("back");
        assertEquals(MainActivity.class, host.activity().getClass());
        assertEquals(VpnStateService.State.DISABLED, host.service(VpnStateService.class).getState());
    }

    @Test
    public void aDroppedVpnReturnsToTheMainScreen() throws Exception {
        Host host = connect("Cisco", "Amsterdam");
        // Stops the openconnect engine outside the app; run() then lets the app notice and return
        // to MainActivity.
        host.service(app.openconnect.core.OpenVpnService.class).stopVPN();
        host.run();
        assertEquals(MainActivity.class, host.activity().getClass());
    }
}
