// Stand-in for Firebase Cloud Messaging's reader of a message's notification part, built into
// the app under this name. The notification entries are the extras "notification_title" and
// "notification_body".
package unnamed;

import android.os.Bundle;

public final class NotificationBundleReader {
    static final String PREFIX = "notification_";

    final Bundle bundle;

    public NotificationBundleReader(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean isNotification(Bundle bundle) {
        return bundle.containsKey(PREFIX + "title") || bundle.containsKey(PREFIX + "body");
    }
}
