/*
 * Stand-in for the OpenConnect engine's service (app.openconnect). No tunnel is made: started with
 * a known profile it is connected (5), stopVPN makes it disconnected (6), and each change reaches
 * the bound VPNConnectors.
 */
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService extends Service {
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    private int mConnectionState = DISCONNECTED;
    private final CopyOnWriteArrayList<VPNConnector> mConnectors = new CopyOnWriteArrayList<>();
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        if (uuid != null && ProfileManager.get(uuid) != null) {
            setConnectionState(CONNECTED);
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public String getConnectionStateName() {
        return mConnectionState == CONNECTED ? "CONNECTED" : "DISCONNECTED";
    }

    public void stopVPN() {
        setConnectionState(DISCONNECTED);
    }

    void addConnector(VPNConnector connector) {
        mConnectors.addIfAbsent(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        for (VPNConnector connector : mConnectors) {
            connector.onUpdate(this);
        }
    }
}
