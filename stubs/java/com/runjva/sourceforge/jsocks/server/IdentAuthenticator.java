/* Stand-in for jsocks' authenticator, used only by the uncalled startSocksDaemon (see ProxyServer). */
package com.runjva.sourceforge.jsocks.server;

import com.runjva.sourceforge.jsocks.protocol.InetRange;

import java.util.Hashtable;

public class IdentAuthenticator {
    public void add(InetRange range, Hashtable<?, ?> users) {
    }
}
