// Stand-in for the start of CameraX's runtime (the resolver ProcessCameraProvider hands to
// CallbackToFutureAdapter), built into the app under another name.
package unnamed;

public final class InitTask {
    private final CameraRuntime runtime;

    public InitTask(ProcessCameraProvider provider, int kind, CameraRuntime runtime) {
        this.runtime = runtime;
    }

    /** With no sensor to open, the runtime is ready at once. */
    void attachCompleter(CameraFuture completer) {
        completer.complete(this.runtime);
    }
}
