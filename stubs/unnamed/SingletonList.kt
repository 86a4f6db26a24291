// Stand-in for Kotlin's listOf(element), built into the app under another name; it hands on to
// the Kotlin standard library.
package unnamed

fun listOf(element: Any?): List<Any?> = kotlin.collections.listOf(element)
