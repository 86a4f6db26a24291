// Stand-in for the future that gives CameraX's ProcessCameraProvider, built into the app under
// another name.
package unnamed;

public final class ProviderFuture extends ChainedFuture {
}
