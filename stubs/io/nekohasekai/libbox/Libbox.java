// Stand-in for libbox, the sing-box core built for Android (an engine that isn't served here).
// It reads what the app's code needs from the config, opens the tunnel through the platform,
// resolves outbound servers through the registered local DNS transport and logs what it does;
// it routes no packets.
package io.nekohasekai.libbox;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    static volatile LocalDNSTransport localDNSTransport;
    static volatile BoxService runningService;

    public static String version() {
        return "stand-in-1.0";
    }

    public static void registerLocalDNSTransport(LocalDNSTransport transport) {
        localDNSTransport = transport;
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        try {
            return new BoxService(new JSONObject(configContent), platform);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }

    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient();
    }
}
