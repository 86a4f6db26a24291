// Stand-in for Kotlin runtime pieces (function markers and arities, stack-trace sanitizing,
// collection size helper, the empty list, the read-only marker), built into the app under other names.
package unnamed

interface FunctionMarker

interface ArityFunction {
    fun getArity(): Int
}

interface NoArgFunction : FunctionMarker {
    fun invoke(): Any?
}

interface OneArgFunction : FunctionMarker

interface TwoArgFunction : FunctionMarker {
    fun invoke(first: Any?, second: Any?): Any?
}

interface ThreeArgFunction : FunctionMarker

interface ReadOnlyIterable

object StackTraces {
    // Drops the frames up to and including the last one of the named class.
    fun <T : Throwable> sanitizeStackTrace(throwable: T, classNameToDrop: String): T {
        val trace = throwable.stackTrace
        val last = trace.indexOfLast { it.className == classNameToDrop }
        throwable.stackTrace = trace.copyOfRange(last + 1, trace.size)
        return throwable
    }
}

object CollectionSizes {
    fun sizeOrDefault(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}

object EmptyListHolder {
    val INSTANCE: List<Nothing> = emptyList()
}
