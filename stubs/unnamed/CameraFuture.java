// Stand-in for the ListenableFuture that CameraX's start gives, built into the app under another
// name; a thin class over CompletableFuture.
package unnamed;

import java.util.concurrent.CompletableFuture;

public class CameraFuture extends CompletableFuture<Object> {
}
