/* Stand-in for the strongSwan engine's profile (org.strongswan.android): fields and a UUID. */
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private String mName, mGateway, mUsername, mPassword, mDnsServers;
    private int mFlags;
    private VpnType mVpnType;
    private final UUID mUUID = UUID.randomUUID();

    public UUID getUUID() {
        return mUUID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setDnsServers(String dnsServers) {
        mDnsServers = dnsServers;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }
}
