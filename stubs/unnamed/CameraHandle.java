// Stand-in for CameraX's Camera (its CameraInfo and CameraControl), built into the app under
// another name; here both come down to the flash unit.
package unnamed;

public interface CameraHandle {
    CameraRuntime.FlashUnit info();

    CameraRuntime.FlashUnit control();
}
