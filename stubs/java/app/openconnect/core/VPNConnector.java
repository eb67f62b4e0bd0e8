/*
 * Stand-in for the OpenConnect engine's client helper (app.openconnect): it binds OpenVpnService
 * and calls onUpdate once bound and at each change, until stop() or unbind().
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    private boolean mStopped;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            if (!mStopped) {
                service.addConnector(VPNConnector.this);
                onUpdate(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        mContext.bindService(new Intent(mContext, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stop() {
        mStopped = true;
        if (service != null) {
            service.removeConnector(this);
        }
    }

    public void unbind() {
        stop();
        mContext.unbindService(mConnection);
    }
}
