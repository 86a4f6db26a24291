// Stand-in for small AndroidX helpers built into the app under one name: edge-to-edge window
// setup (WindowCompat), trace section labels (androidx.tracing), the callback-to-future adapter
// (CallbackToFutureAdapter.getFuture), and a not-found error that names the folder.
package unnamed;

import android.os.Build;
import android.view.Window;

import java.io.FileNotFoundException;

public final class FileErrors {
    public static void setEdgeToEdge(Window window, boolean edgeToEdge) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(!edgeToEdge);
        }
    }

    /** The platform takes trace labels of at most 127 characters. */
    public static String traceSectionName(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    public static CameraFuture getFuture(InitTask task) {
        final CameraFuture future = new CameraFuture();
        try {
            task.attachCompleter(future);
        } catch (Throwable failure) {
            future.completeExceptionally(failure);
        }
        return future;
    }

    public static FileNotFoundException wrapNotFound(String parent, FileNotFoundException e) {
        final FileNotFoundException wrapped = new FileNotFoundException("Not found in " + parent + ": " + e.getMessage());
        wrapped.initCause(e);
        return wrapped;
    }
}
