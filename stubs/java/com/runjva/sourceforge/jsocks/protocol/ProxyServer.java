/*
 * Stand-in for jsocks' SOCKS server. Only DigitalResistanceService.startSocksDaemon uses it, and
 * nothing calls that method: the called members exist and serve nothing.
 */
package com.runjva.sourceforge.jsocks.protocol;

import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

public class ProxyServer {
    public ProxyServer(IdentAuthenticator authenticator) {
    }

    public void setHttpProxy(String host, int port, String credentials) {
    }

    public void start(int port) {
    }

    public void stop() {
    }
}
