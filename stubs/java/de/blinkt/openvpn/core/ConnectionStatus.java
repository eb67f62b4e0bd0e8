/* Stand-in for the OpenVPN engine's connection levels (de.blinkt.openvpn). */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
