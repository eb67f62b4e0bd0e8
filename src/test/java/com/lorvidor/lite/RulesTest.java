/*
 * Checks single rules directly on the app's classes rather than through the screens. These are the
 * elapsed-time format, how HTTP answers are read, that dialogs close with their activity, and that
 * a new VPN profile replaces the saved ones for strongswan and OpenVPN. Only the answer test
 * builds a Host, to make the API server listen; the others use the Robolectric application or
 * build an activity themselves.
 */
package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.lorvidor.lite.Activities.LoginActivity;
import com.lorvidor.lite.Services.OpenVPN;
import com.lorvidor.lite.Services.Strongswan;
import com.lorvidor.lite.Utils.DialogTools;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.data.VpnProfileDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void connectionTimeCountsFromTheStoredTime() {
        // Before any start time is stored the call gives 00:00:00, or 00:00:01 if a second ticks
        // during it.
        assertTrue(SharedPreferenceHelper.getConnectionTime(app).matches("00:00:0[01]"));
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 90061000L));
        SharedPreferenceHelper.setSharedPreferenceString(app, SharedPreferenceHelper.CONNECTION_TIME, start);
        assertTrue(SharedPreferenceHelper.getConnectionTime(app).matches("25:01:0[12]"));
    }

    @Test
    public void encryptedAnswersAreDecodedAndOthersPassUnchanged() throws Exception {
        // The Host is built only so that the API server listens.
        new Host();
        String url = String.format(Locale.ROOT, HttpService.API_URL, "alice", "alice-pass", "d", 1102);
        try (Response answer = HttpService.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The encrypted answer must decode to JSON holding the user's expiry date.
            assertEquals("2099-12-31", new JSONObject(answer.body().string()).getJSONObject("User").getString("ExpiryDate"));
        }
        // A missing path answers 404 with the plain body "Not Found", which must come through
        // unchanged.
        Request missing = new Request.Builder().url("https://android.main-host.example/profiles/none.ovpn").build();
        try (Response answer = HttpService.getHttpClient().newCall(missing).execute()) {
            assertEquals(404, answer.code());
            assertEquals("Not Found", answer.body().string());
        }
    }

    @Test
    public void dialogsCloseWithTheirActivity() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        DialogTools.showError(controller.get(), "Something failed", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Destroying the activity must also dismiss the dialog shown on it.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewProfileReplacesTheSavedOnes() {
        // Profiles for two different gateways must leave one saved profile, the second, matched by
        // the UUID string in its returned bundle's "_uuid" entry.
        Strongswan.createProfile(app, "u", "p", "gw1.example");
        Bundle second = Strongswan.createProfile(app, "u", "p", "gw2.example");
        List<org.strongswan.android.data.VpnProfile> saved = new VpnProfileDataSource(app).open().getAllVpnProfiles();
        assertEquals(1, saved.size());
        assertEquals(second.getString("_uuid"), saved.get(0).getUUID().toString());

        Context activity = Robolectric.buildActivity(LoginActivity.class).setup().get(); // as MainActivity calls it
        OpenVPN.Connect(activity, "LorviDor", new VpnProfile("first"));
        VpnProfile latest = new VpnProfile("second");
        OpenVPN.Connect(activity, "LorviDor", latest);
        // Two Connect calls must leave only the latest VpnProfile in ProfileManager.
        assertEquals(List.of(latest), new ArrayList<>(ProfileManager.getInstance(app).getProfiles()));
    }
}
