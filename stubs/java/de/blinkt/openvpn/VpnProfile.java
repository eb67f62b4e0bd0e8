/*
 * Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn). It holds what the app sets and
 * what ConfigParser read; no tunnel is made from it.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    private final UUID mUuid;

    public VpnProfile(String name) {
        this(name, UUID.randomUUID());
    }

    VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
