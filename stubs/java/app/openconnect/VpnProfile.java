/* Stand-in for the OpenConnect engine's profile (app.openconnect): a host and a UUID. */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public final String mHost;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String host) {
        mHost = host;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
