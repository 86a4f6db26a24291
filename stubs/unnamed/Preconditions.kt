// Stand-in for the libraries' precondition helpers (checkArgument, checkNotNull), built into the app
// under this name.
package unnamed

object Failures {
    fun fail(message: String?) {
        throw IllegalArgumentException(message)
    }

    fun failNull(message: String?) {
        throw NullPointerException(message)
    }
}
