// Stand-in for two CameraX pieces built into the app under one name: a frame's plane
// (ImageProxy.PlaneProxy), and the async function that transformAsync applies (kind 13).
package unnamed;

import java.nio.ByteBuffer;

public final class ImagePlane {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final ClosureArg function;

    ImagePlane(ByteBuffer buffer, int rowStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.function = null;
    }

    public ImagePlane(int kind, ClosureArg function) {
        this.buffer = null;
        this.rowStride = 0;
        this.function = function;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getRowStride() {
        return this.rowStride;
    }

    CameraFuture apply(Object input) {
        final CameraFuture future = new CameraFuture();
        future.complete(this.function.apply(input));
        return future;
    }
}
