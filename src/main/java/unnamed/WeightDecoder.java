/*
 * Decodes a bit string of exactly 60 bits. It appends a GTIN read from bit 5 and a weight taken
 * from 15 bits at bit 45. The AiDecoder parent does the formatting through the two hooks here.
 * Kind 0 always prefixes "(3103)" and leaves the weight unchanged. Other kinds choose "(3202)"
 * below 10000 or "(3203)" at 10000 and above, and subtract 10000 in the second case.
 */
package unnamed;

public final class WeightDecoder extends AiDecoder {
    public final int kind;

    public WeightDecoder(BitArray bitArray, int kind) {
        super(bitArray);
        this.kind = kind;
    }

    @Override
    public final String parse() throws DecodeException {
        // Any other length raises DecodeException before anything is appended.
        if (this.bits.length != 60) {
            throw DecodeException.getInstance();
        }
        StringBuilder sb = new StringBuilder();
        appendGtin(5, sb);
        appendWeight(sb, 45, 15);
        return sb.toString();
    }

    @Override // unnamed.AiDecoder
    public final void appendWeightCode(int weight, StringBuilder sb) {
        switch (this.kind) {
            case 0:
                sb.append("(3103)");
                return;
            default:
                // For example, weight 9999 gives "(3202)", while 12345 gives "(3203)".
                if (weight < 10000) {
                    sb.append("(3202)");
                    return;
                } else {
                    sb.append("(3203)");
                    return;
                }
        }
    }

    @Override // unnamed.AiDecoder
    public final int adjustWeight(int weight) {
        switch (this.kind) {
            case 0:
                return weight;
            default:
                // The adjustment matches the prefix choice: 12345 becomes 2345, and 9999 stays
                // 9999.
                return weight < 10000 ? weight : weight - 10000;
        }
    }
}
