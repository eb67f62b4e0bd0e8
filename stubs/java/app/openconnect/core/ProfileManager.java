/* Stand-in for the OpenConnect engine's profile store (app.openconnect): profiles kept in memory. */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.HashMap;

public class ProfileManager {
    private static final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String host) {
        VpnProfile profile = new VpnProfile(host);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
