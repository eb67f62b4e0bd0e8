/*
 * Stand-in for the strongSwan engine's profile database (org.strongswan.android): one in-memory
 * store for the process.
 */
package org.strongswan.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnProfileDataSource {
    private static final List<VpnProfile> profiles = new ArrayList<>();

    public VpnProfileDataSource(Context context) {
    }

    public VpnProfileDataSource open() {
        return this;
    }

    /** The store stays in memory for the process: nothing to release. */
    public void close() {
    }

    public List<VpnProfile> getAllVpnProfiles() {
        synchronized (profiles) {
            return new ArrayList<>(profiles);
        }
    }

    public VpnProfile getVpnProfile(String uuid) {
        for (VpnProfile profile : getAllVpnProfiles()) {
            if (profile.getUUID().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        synchronized (profiles) {
            profiles.add(profile);
        }
        return profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        synchronized (profiles) {
            return profiles.remove(profile);
        }
    }
}
