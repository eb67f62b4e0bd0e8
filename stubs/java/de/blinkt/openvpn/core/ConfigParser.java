/*
 * Stand-in for the OpenVPN engine's .ovpn parser (de.blinkt.openvpn): it reads options one a line,
 * skips comments and keeps inline <tag>...</tag> blocks; convertProfile needs a remote server.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ConfigParser {
    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            List<String> args;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder inline = new StringBuilder();
                while (true) {
                    String next = br.readLine();
                    if (next == null) {
                        throw new ConfigParseError("No closing tag found for <" + tag + ">");
                    }
                    if (next.trim().equals("</" + tag + ">")) {
                        break;
                    }
                    inline.append(next).append('\n');
                }
                args = Arrays.asList(tag, inline.toString());
            } else {
                args = Arrays.asList(line.split("\\s+"));
            }
            options.computeIfAbsent(args.get(0), k -> new ArrayList<>()).add(args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("No remote server found in the profile");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        List<String> remote = remotes.get(0);
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";
        return profile;
    }
}
