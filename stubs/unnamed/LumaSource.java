// Stand-in for a zxing luminance source over one byte per pixel, built into the app under another
// name; it hands on to zxing's PlanarYUVLuminanceSource.
package unnamed;

import com.google.zxing.PlanarYUVLuminanceSource;

public final class LumaSource {
    final PlanarYUVLuminanceSource source;

    public LumaSource(byte[] data, int dataWidth, int dataHeight, int width, int height) {
        this.source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, 0, 0, width, height, false);
    }
}
