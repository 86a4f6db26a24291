// Stand-in for libbox's PlatformInterface: what the engine asks of the Android side.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void writeLog(String message);
}
