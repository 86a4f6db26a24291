// Stand-in for Kotlin's Pair and mapOf, built into the app under other names; they hand on to the
// Kotlin standard library.
package unnamed

class KeyValuePair(first: Any?, second: Any?) {
    val pair = first to second
}

fun mapOf(vararg pairs: KeyValuePair): Map<Any?, Any?> = pairs.map { it.pair }.toMap()
