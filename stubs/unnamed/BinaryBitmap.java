// Stand-in for zxing's BinaryBitmap, built into the app under another name; it hands on to zxing's
// BinaryBitmap over zxing's GlobalHistogramBinarizer.
package unnamed;

import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BinaryBitmap {
    /** The class's companion object; it holds nothing. */
    public static final Object O = new Object();

    final com.google.zxing.BinaryBitmap bitmap;

    public BinaryBitmap(HistogramBinarizer binarizer) {
        this.bitmap = new com.google.zxing.BinaryBitmap(new GlobalHistogramBinarizer(binarizer.source.source));
    }
}
