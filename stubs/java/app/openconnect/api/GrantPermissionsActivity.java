/*
 * Stand-in for the OpenConnect engine's permission activity (app.openconnect): it starts
 * OpenVpnService with the profile named by the package's ".UUID" extra and finishes.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getPackageName() + ".UUID";
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra(key, getIntent().getStringExtra(key));
        startService(intent);
        finish();
    }
}
