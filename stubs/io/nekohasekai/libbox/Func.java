// Stand-in for libbox's Func: a callback the engine invokes, here to cancel a DNS operation.
package io.nekohasekai.libbox;

public interface Func {
    void invoke() throws Exception;
}
