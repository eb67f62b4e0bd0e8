/*
 * Stand-in for the OpenVPN engine's launcher activity: it starts OpenVPNService with the profile
 * named by the shortcut extra and finishes.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        intent.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
        startService(intent);
        finish();
    }
}
