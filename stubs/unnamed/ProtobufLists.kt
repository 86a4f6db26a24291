// Stand-in for protobuf-lite's repeated-field lists, built into the app under other names.
package unnamed

interface ProtobufList

class ProtobufArrayList(private val elements: List<Any?>, @JvmField val mutable: Boolean) : ProtobufList {
    @JvmField
    val size = elements.size

    fun mutableCopyWithCapacity(capacity: Int): ProtobufList {
        require(capacity >= size)
        return ProtobufArrayList(ArrayList<Any?>(capacity).apply { addAll(elements) }, true)
    }
}
