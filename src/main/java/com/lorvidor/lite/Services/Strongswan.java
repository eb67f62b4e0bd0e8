/*
 * Stores a single strongSwan IKEv2 EAP profile and returns its details in a Bundle. createProfile
 * builds the profile from the given user, password and gateway address, deletes every stored
 * profile, inserts the new one, and packs its UUID, credentials, name and password requirement for
 * the caller. The public action and extra constants name the strongSwan intents for starting or
 * disconnecting a profile by ID.
 */
package com.lorvidor.lite.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.List;

public class Strongswan {

    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";

    /** intent to disconnect the current profile. */
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";

    /**
     * Extra to include with start/disconnect intents. The ID of the VPN profile
     * to use.
     */
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    private static final String PROFILE_NAME		   = "PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

    public static Bundle createProfile(Context mContext, String username, String password, String ip) {

        VpnProfile profile = new VpnProfile();
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setFlags(7);
        profile.setGateway(ip);
        profile.setName("LorviDor");
        profile.setDnsServers("1.1.1.1");
        profile.setVpnType(VpnType.IKEV2_EAP);

        // The data source stays open across the delete-and-insert and is closed before the Bundle
        // is built; deleting every stored profile first leaves the new profile as the only one
        // this call adds.
        VpnProfileDataSource ds = new VpnProfileDataSource(mContext);
        ds.open();
        List<VpnProfile> profiles = ds.getAllVpnProfiles();

        for(VpnProfile p : profiles)
        {
            ds.deleteVpnProfile(p);
        }

        ds.insertProfile(profile);
        ds.close();

        Bundle data = new Bundle();
        data.putString("_uuid", profile.getUUID().toString());
        data.putString("username", profile.getUsername());
        data.putString("password", profile.getPassword());
        // Computed from the VPN type's USER_PASS feature rather than stored separately, so it
        // follows the setVpnType call above.
        data.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        data.putString(PROFILE_NAME, profile.getName());

        return data;
    }
}
