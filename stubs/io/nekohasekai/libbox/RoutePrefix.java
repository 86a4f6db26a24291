// Stand-in for libbox's RoutePrefix: an address with its prefix length, from "a.b.c.d/n".
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        this.address = slash < 0 ? cidr : cidr.substring(0, slash);
        this.prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
