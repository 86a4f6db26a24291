// Stand-in for CameraX's LifecycleCamera, the camera bound to an activity, built into the app
// under another name.
package unnamed;

public final class BoundCamera implements CameraHandle {
    public final CameraRuntime cameraInternal;

    BoundCamera(CameraRuntime cameraInternal) {
        this.cameraInternal = cameraInternal;
    }

    @Override
    public CameraRuntime.FlashUnit info() {
        return this.cameraInternal.cameraInfo.flashUnit;
    }

    @Override
    public CameraRuntime.FlashUnit control() {
        return this.cameraInternal.cameraInfo.flashUnit;
    }
}
