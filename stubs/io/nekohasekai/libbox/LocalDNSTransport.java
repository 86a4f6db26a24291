// Stand-in for libbox's LocalDNSTransport: the platform's resolver, which the engine asks for
// the addresses of a name (lookup) or with a raw DNS message (exchange).
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}
