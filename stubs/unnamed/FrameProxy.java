// Stand-in for CameraX's frame given to an analyzer (an ImageProxy): one greyscale frame whose one
// plane holds a byte per pixel, built into the app under another name.
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public final class FrameProxy implements ImageProxy {
    private final int width;
    private final int height;
    private final ImagePlane[] planes;
    private final CountDownLatch closed = new CountDownLatch(1);

    FrameProxy(int width, int height, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.planes = new ImagePlane[] {new ImagePlane(ByteBuffer.wrap(pixels), width)};
    }

    @Override
    public ImagePlane[] getPlanes() {
        return this.planes;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /** Hands the frame back to the camera, which then takes the next one. */
    @Override
    public void close() {
        this.closed.countDown();
    }

    void awaitClose() throws InterruptedException {
        this.closed.await();
    }
}
