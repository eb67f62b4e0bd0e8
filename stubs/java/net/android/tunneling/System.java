/*
 * Stand-in for the app's native command runner: it starts the command line as a process without
 * waiting for it. A command that can't start (the daemons are native binaries this repository
 * does not hold) is logged, not thrown.
 */
package net.android.tunneling;

import android.util.Log;

public class System {
    public static void exec(String command) {
        try {
            Runtime.getRuntime().exec(command.trim().split("\\s+"));
        } catch (Exception e) {
            Log.w("tunneling", "Unable to start: " + command + " (" + e.getMessage() + ")");
        }
    }
}
