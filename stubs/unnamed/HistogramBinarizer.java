// Stand-in for zxing's GlobalHistogramBinarizer, built into the app under another name and filled
// in field by field; BinaryBitmap hands its source to zxing's binarizer, which keeps its own
// buffers.
package unnamed;

public final class HistogramBinarizer {
    public static final byte[] EMPTY = new byte[0];

    public LumaSource source;
    public byte[] luminances;
    public int[] buckets;
}
