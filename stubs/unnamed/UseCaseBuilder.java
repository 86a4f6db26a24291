// Stand-in for a CameraX use case builder (Preview.Builder, ImageAnalysis.Builder), built into the
// app under another name.
package unnamed;

public final class UseCaseBuilder {
    public final MutableOptions config = new MutableOptions();

    public UseCaseBuilder(int kind) {
    }
}
