// Stand-in for Firebase Cloud Messaging's RemoteMessage, built into the app under this name: the
// message intent's extras, whose plain string entries are the data payload.
package unnamed;

import android.os.Bundle;

import java.util.HashMap;

public final class RemoteMessage {
    public final Bundle bundle;
    public MessageNotification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public HashMap getData() {
        HashMap<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith(NotificationBundleReader.PREFIX)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
