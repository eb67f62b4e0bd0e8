/* Stand-in for the strongSwan engine's VPN types (org.strongswan.android). */
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> mFeatures;

    VpnType(EnumSet<VpnTypeFeature> features) {
        mFeatures = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeatures.contains(feature);
    }
}
