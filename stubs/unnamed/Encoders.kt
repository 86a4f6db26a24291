// Stand-in for Firebase encoders' object-encoder types and protobuf field annotations, and the
// transport's log-source metrics, built into the app under other names.
package unnamed

import java.io.IOException

interface ObjectEncoder {
    @Throws(IOException::class)
    fun encode(value: Any?, context: Any?)
}

interface ObjectEncoderContext {
    @Throws(IOException::class)
    fun add(field: FieldDescriptor, value: Any?): ObjectEncoderContext
}

class FieldDescriptor(val name: String, val properties: Map<Class<*>, Any?>)

interface Protobuf

class ProtobufTag(val tag: Int)

object MessageFormatKt {
    @JvmStatic
    fun mapOf(key: Class<*>, value: Any?): HashMap<Class<*>, Any?> = hashMapOf(key to value)

    @JvmStatic
    fun toUnmodifiable(map: Map<Class<*>, Any?>): Map<Class<*>, Any?> = java.util.Collections.unmodifiableMap(HashMap(map))
}

class LogSourceMetrics(@JvmField val logSource: String, @JvmField val logEventDropped: List<Any?>)
