// Stand-in for libbox's ExchangeContext: where the local DNS transport answers one query, and
// where it registers how to cancel it.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class ExchangeContext {
    String addresses;
    byte[] rawAnswer;
    int errorCode;
    int errnoCode;
    Func cancel;

    public void success(String result) {
        addresses = result;
    }

    public void rawSuccess(byte[] result) {
        rawAnswer = result;
    }

    public void errorCode(int code) {
        errorCode = code;
    }

    public void errnoCode(int code) {
        errnoCode = code;
    }

    public void onCancel(Func callback) {
        cancel = callback;
    }

    List<String> addressList() {
        List<String> list = new ArrayList<>();
        if (addresses != null) {
            for (String line : addresses.split("\n")) {
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }
        }
        return list;
    }
}
