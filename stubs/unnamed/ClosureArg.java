// Stand-in for the function that turns CameraX's started runtime into the ProcessCameraProvider,
// built into the app under another name.
package unnamed;

public final class ClosureArg {
    private final ActivityRef context;

    public ClosureArg(int kind, ActivityRef context) {
        this.context = context;
    }

    Object apply(Object runtime) {
        final ProcessCameraProvider provider = ProcessCameraProvider.INSTANCE;
        provider.cameraRuntime = (CameraRuntime) runtime;
        provider.context = this.context.activity.getApplicationContext();
        return provider;
    }
}
