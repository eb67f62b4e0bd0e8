/*
 * Stand-in for the strongSwan engine's state service (org.strongswan.android). No tunnel is made:
 * connect finds the profile and goes CONNECTING, then a moment later CONNECTED, or fails when the
 * profile is missing, has no gateway, or needs a password and has none; listeners hear each change.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStateService extends Service {
    private final CopyOnWriteArraySet<VpnStateListener> mListeners = new CopyOnWriteArraySet<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private VpnProfile mProfile;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void connect(Bundle profileInfo, boolean fromScratch) {
        mProfile = new VpnProfileDataSource(this).open().getVpnProfile(profileInfo.getString("_uuid"));
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        boolean usable = mProfile != null && !TextUtils.isEmpty(mProfile.getGateway())
                && !(mProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS) && TextUtils.isEmpty(mProfile.getPassword()));
        mHandler.postDelayed(() -> {
            if (mState != State.CONNECTING) {
                return; // disconnected meanwhile
            }
            if (usable) {
                setState(State.CONNECTED, ErrorState.NO_ERROR);
            } else {
                setState(State.DISABLED, ErrorState.GENERIC_ERROR);
            }
        }, 100); // the handshake's moment
    }

    public void disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(State state, ErrorState error) {
        if (state == mState && error == mError) {
            return;
        }
        mState = state;
        mError = error;
        for (VpnStateListener listener : mListeners) {
            listener.stateChanged();
        }
    }
}
