// Stand-in for libbox's TunOptions: the tun inbound's options, read from the config.
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    private final List<RoutePrefix> addresses;
    private final List<RoutePrefix> routes;
    private final String dnsServerAddress;
    private final int mtu;

    TunOptions(List<RoutePrefix> addresses, List<RoutePrefix> routes, String dnsServerAddress, int mtu) {
        this.addresses = addresses;
        this.routes = routes;
        this.dnsServerAddress = dnsServerAddress;
        this.mtu = mtu;
    }

    public List<RoutePrefix> getAddresses() {
        return addresses;
    }

    public List<RoutePrefix> getRoutes() {
        return routes;
    }

    public String getDNSServerAddress() {
        return dnsServerAddress;
    }

    public int getMTU() {
        return mtu;
    }
}
