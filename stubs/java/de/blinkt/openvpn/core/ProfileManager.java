/*
 * Stand-in for the OpenVPN engine's profile store (de.blinkt.openvpn): the profiles live in
 * memory and their list is written to the app's preferences.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static ProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        return getInstance(context).profiles.get(profileUUID);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // The stand-in keeps no "connected" mark on a profile: VpnStatus holds the state.
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(profile.getUUIDString()).apply();
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(profile.getUUIDString(), profile.mName + " " + profile.mServerName).apply();
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new java.util.HashSet<>(profiles.keySet())).apply();
    }
}
