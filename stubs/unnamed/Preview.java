// Stand-in for CameraX's Preview use case, built into the app under another name.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class Preview {
    /** The default executor for the surface provider: the main thread. */
    public static final Executor DEFAULT_SURFACE_PROVIDER_EXECUTOR = command -> new Handler(Looper.getMainLooper()).post(command);

    public Executor surfaceProviderExecutor;
    PreviewView surfaceProvider;

    public Preview(PreviewConfig config) {
    }

    public void setSurfaceProvider(PreviewView surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }
}
