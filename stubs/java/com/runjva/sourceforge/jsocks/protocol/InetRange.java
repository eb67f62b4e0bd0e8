/* Stand-in for jsocks' address range, used only by the uncalled startSocksDaemon (see ProxyServer). */
package com.runjva.sourceforge.jsocks.protocol;

public class InetRange {
    public boolean add(String s) {
        return true;
    }
}
