// Stand-in for CameraX's direct executor, built into the app under another name: it runs each
// task at once on the calling thread.
package unnamed;

import java.util.concurrent.Executor;

public final class SameThreadExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
