// Stand-in for CameraX's FutureChain (a ListenableFuture with addListener), built into the app
// under another name; a thin class over CompletableFuture.
package unnamed;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class ChainedFuture extends CompletableFuture<Object> {
    public void addListener(Runnable listener, Executor executor) {
        this.whenCompleteAsync((value, failure) -> listener.run(), executor);
    }
}
