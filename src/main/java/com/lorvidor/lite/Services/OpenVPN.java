/*
 * Replaces every stored OpenVPN profile with the given one and launches it. Connect first removes
 * all profiles from ProfileManager, then names, adds and saves the new profile along with the
 * profile list. Finally it starts LaunchVPN with the profile's UUID in the shortcut extra.
 */
package com.lorvidor.lite.Services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVPN {

    public static void Connect(Context mContext, String ProfileName, VpnProfile profile)
    {
        try {
            // Copies the profiles into an array first, so removing them inside the loop does not
            // alter the collection being walked; any failure ends the removal and is only printed.
            Object[] vpnprofiles = getPM(mContext).getProfiles().toArray();
            for (Object entry : vpnprofiles) {
                VpnProfile existing = (VpnProfile) entry;
                Log.d("Test", existing.getUUIDString());
                getPM(mContext).removeProfile(mContext, existing);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Name the new profile and register it as the only one
        profile.mName = ProfileName;

        getPM(mContext).addProfile(profile);
        getPM(mContext).saveProfile(mContext, profile);
        getPM(mContext).saveProfileList(mContext);
        // mContext must be able to start an activity; the UUID string under this extra identifies
        // the saved profile to LaunchVPN.
        Intent startVPN = new Intent(mContext, LaunchVPN.class);
        startVPN.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        mContext.startActivity(startVPN);

    }

    private static ProfileManager getPM(Context mContext) {
        return ProfileManager.getInstance(mContext);
    }


}
