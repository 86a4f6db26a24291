// Stand-in for CameraX's Futures and CameraXExecutors helpers, built into the app under another
// name.
package unnamed;

import java.util.concurrent.Executor;

public final class FutureUtils {
    private static final SameThreadExecutor DIRECT = new SameThreadExecutor();

    public static SameThreadExecutor directExecutor() {
        return DIRECT;
    }

    /** Once input is done, applies the function on the executor and gives what its future gives. */
    public static ProviderFuture transformAsync(CameraFuture input, ImagePlane function, Executor executor) {
        final ProviderFuture output = new ProviderFuture();
        input.thenComposeAsync(function::apply, executor).whenComplete((value, failure) -> {
            if (failure != null) {
                output.completeExceptionally(failure);
            } else {
                output.complete(value);
            }
        });
        return output;
    }
}
