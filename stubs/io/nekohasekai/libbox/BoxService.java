// Stand-in for libbox's BoxService: one run of the engine on one config. start() opens the tun
// inbound through the platform and resolves the outbound servers given by host name through the
// local DNS transport; close() cancels what is pending. It routes no packets.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.ParcelFileDescriptor;

public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final Map<String, String> selected = new ConcurrentHashMap<>();
    private final List<ExchangeContext> pendingLookups = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                int fd = platform.openTun(tunOptions(inbound));
                platform.writeLog("inbound/tun[" + inbound.optString("tag", "tun-in") + "]: started at fd " + fd);
            }
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) {
                continue;
            }
            String tag = outbound.optString("tag");
            String server = outbound.optString("server");
            if ("selector".equals(outbound.optString("type"))) {
                // A selector without "default" stores an empty string here, whereas sing-box falls
                // back to the group's first outbound when "default" is empty.
                selected.put(tag, outbound.optString("default"));
            } else if (!server.isEmpty() && !isAddress(server)) {
                platform.writeLog("outbound/" + tag + ": resolved " + server + " to " + lookup(server));
            }
        }
        // The engine's own dialer socket is kept off the tunnel, as its outbound connections are.
        try (DatagramSocket socket = new DatagramSocket();
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromDatagramSocket(socket)) {
            platform.autoDetectInterfaceControl(descriptor.getFd());
        }
        Libbox.runningService = this;
        platform.writeLog("sing-box started");
    }

    public void close() throws Exception {
        closed = true;
        for (ExchangeContext ctx : pendingLookups) {
            if (ctx.cancel != null) {
                ctx.cancel.invoke();
            }
        }
        if (Libbox.runningService == this) {
            Libbox.runningService = null;
        }
        platform.writeLog("sing-box closed");
    }

    void selectOutbound(String groupTag, String outboundTag) throws Exception {
        if (!selected.containsKey(groupTag)) {
            throw new Exception("selector not found: " + groupTag);
        }
        // Any outbound tag is accepted, even one not in the group; sing-box's selector only
        // switches to a tag among its own outbounds.
        selected.put(groupTag, outboundTag);
        platform.writeLog("outbound/selector[" + groupTag + "]: selected " + outboundTag);
    }

    private List<String> lookup(String domain) throws Exception {
        LocalDNSTransport transport = Libbox.localDNSTransport;
        if (transport == null) {
            throw new Exception("lookup " + domain + ": no local DNS transport");
        }
        ExchangeContext ctx = new ExchangeContext();
        pendingLookups.add(ctx);
        try {
            transport.lookup(ctx, "ip", domain);
        } finally {
            pendingLookups.remove(ctx);
        }
        if (closed) {
            throw new Exception("lookup " + domain + ": canceled");
        }
        if (ctx.errorCode != 0 || ctx.errnoCode != 0) {
            throw new Exception("lookup " + domain + ": rcode " + ctx.errorCode + ", errno " + ctx.errnoCode);
        }
        return ctx.addressList();
    }

    private static TunOptions tunOptions(JSONObject tun) {
        List<RoutePrefix> addresses = prefixes(tun.opt("address"));
        List<RoutePrefix> routes = prefixes(tun.opt("route_address"));
        if (routes.isEmpty() && tun.optBoolean("auto_route", false)) {
            routes.add(new RoutePrefix("0.0.0.0/0"));
        }
        String dns = addresses.isEmpty() ? "" : addresses.get(0).address();
        return new TunOptions(addresses, routes, dns, tun.optInt("mtu", 9000));
    }

    private static List<RoutePrefix> prefixes(Object value) {
        List<RoutePrefix> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(new RoutePrefix(((JSONArray) value).optString(i)));
            }
        } else if (value instanceof String) {
            list.add(new RoutePrefix((String) value));
        }
        return list;
    }

    private static boolean isAddress(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }
}
