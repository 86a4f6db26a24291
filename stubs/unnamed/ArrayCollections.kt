// Stand-in for androidx.collection's array map and array set (keys and values kept in arrays by
// index) and its failure helper, built into the app under other names.
package unnamed

class ThreadSafeSegmentMap(keys: List<Any?>, values: List<Any?>) {
    private val keys = keys.toMutableList()
    private val values = values.toMutableList()

    @JvmField
    var size = this.keys.size

    fun keyAt(index: Int): Any? = keys[index]

    fun valueAt(index: Int): Any? = values[index]

    fun removeAt(index: Int): Any? {
        keys.removeAt(index)
        size = keys.size
        return values.removeAt(index)
    }
}

class BasicSegment(values: Array<Any?>) {
    @JvmField
    val values: Array<Any?> = values.copyOf()

    @JvmField
    var size = values.size

    fun removeAt(index: Int): Any? {
        val removed = values[index]
        System.arraycopy(values, index + 1, values, index, size - index - 1)
        size--
        values[size] = null
        return removed
    }
}

object Errors {
    @JvmStatic
    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }
}
