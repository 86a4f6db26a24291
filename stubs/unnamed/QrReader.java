// Stand-in for zxing's MultiFormatReader, built into the app under another name; it hands the
// decoding to zxing.
package unnamed;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;

import java.util.Map;

public final class QrReader {
    public Map<?, ?> hints;
    private final MultiFormatReader reader = new MultiFormatReader();

    @SuppressWarnings("unchecked")
    public void setHints(Map<?, ?> hints) {
        this.hints = hints;
        this.reader.setHints((Map<DecodeHintType, ?>) hints);
    }

    public void reset() {
        this.reader.reset();
    }

    /**
     * Decodes with the hints already set; throws NotFoundException when the image holds no code.
     */
    public Decoded decode(BinaryBitmap bitmap) throws NotFoundException {
        return new Decoded(this.reader.decodeWithState(bitmap.bitmap).getText());
    }

    public static final class Decoded {
        public final String text;

        Decoded(String text) {
            this.text = text;
        }
    }
}
