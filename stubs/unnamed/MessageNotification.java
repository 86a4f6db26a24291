// Stand-in for Firebase Cloud Messaging's RemoteMessage.Notification, built into the app under
// this name: the title and body of a message's notification part.
package unnamed;

public final class MessageNotification {
    public final String title;
    public final String body;

    public MessageNotification(NotificationBundleReader reader) {
        this.title = reader.bundle.getString(NotificationBundleReader.PREFIX + "title");
        this.body = reader.bundle.getString(NotificationBundleReader.PREFIX + "body");
    }
}
