// Stand-in for libbox's command client: hands an outbound choice to the running engine.
package io.nekohasekai.libbox;

public final class CommandClient {
    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        BoxService service = Libbox.runningService;
        if (service == null) {
            throw new Exception("service not running");
        }
        service.selectOutbound(groupTag, outboundTag);
    }
}
