/* Stand-in for the OpenVPN engine's service interface (de.blinkt.openvpn). */
package de.blinkt.openvpn.core;

import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;
}
