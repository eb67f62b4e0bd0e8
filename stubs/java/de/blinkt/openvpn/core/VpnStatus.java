/*
 * Stand-in for the OpenVPN engine's status hub (de.blinkt.openvpn): it keeps the last level and
 * tells each listener of every change, and a new listener of the current state at once.
 */
package de.blinkt.openvpn.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastState = "NOPROCESS";
    private static final CopyOnWriteArrayList<StateListener> stateListener = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLastState, "", 0, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    static synchronized void updateStateString(String state, ConnectionStatus level) {
        mLastState = state;
        mLastLevel = level;
        for (StateListener sl : stateListener) {
            sl.updateState(state, "", 0, level);
        }
    }
}
