// Stand-in for zxing's RSS Expanded weight decoding base (AI01decoder), its bit array and its format
// failure, built into the app under other names.
package unnamed

class BitArray(private val bits: BooleanArray) {
    @JvmField
    val length = bits.size

    fun get(index: Int): Boolean = bits[index]
}

class DecodeException : Exception() {
    companion object {
        @JvmStatic
        fun getInstance(): DecodeException = DecodeException()
    }
}

abstract class AiDecoder(@JvmField val bits: BitArray) {
    @Throws(DecodeException::class)
    abstract fun parse(): String

    abstract fun appendWeightCode(weight: Int, buf: StringBuilder)

    abstract fun adjustWeight(weight: Int): Int

    // Writes "(01)9", four 10-bit blocks of three digits and the GTIN check digit.
    fun appendGtin(start: Int, buf: StringBuilder) {
        buf.append("(01)")
        val first = buf.length
        buf.append('9')
        for (i in 0 until 4) {
            buf.append(readNumber(start + 10 * i, 10).toString().padStart(3, '0'))
        }
        var sum = 0
        for (i in 0 until 13) {
            val digit = buf[first + i] - '0'
            sum += if (i % 2 == 0) 3 * digit else digit
        }
        buf.append((10 - sum % 10) % 10)
    }

    fun appendWeight(buf: StringBuilder, start: Int, size: Int) {
        val weight = readNumber(start, size)
        appendWeightCode(weight, buf)
        buf.append(adjustWeight(weight).toString().padStart(6, '0'))
    }

    private fun readNumber(start: Int, size: Int): Int {
        var value = 0
        for (i in 0 until size) {
            if (bits.get(start + i)) value = value or (1 shl (size - i - 1))
        }
        return value
    }
}
