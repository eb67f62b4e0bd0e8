/*
 * Stand-in for the OpenVPN engine's service (de.blinkt.openvpn). No tunnel is made: started with a
 * known profile it reports LEVEL_CONNECTED through VpnStatus, and stopVPN reports
 * LEVEL_NOTCONNECTED.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile != null) {
            VpnStatus.updateStateString("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_STICKY;
    }
}
