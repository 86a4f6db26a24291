/*
 * A RemoteBinderException subtype that passes its binder, message and serial straight to the
 * parent.
 */
package unnamed;

import android.os.IBinder;

public final class DeviceBindingException extends RemoteBinderException {
    public DeviceBindingException(IBinder binder, String message, int serial) {
        super(binder, message, serial);
    }
}
