// Stand-in for CameraX's ImageProxy, built into the app under another name.
package unnamed;

public interface ImageProxy {
    ImagePlane[] getPlanes();

    int getWidth();

    int getHeight();

    void close();
}
