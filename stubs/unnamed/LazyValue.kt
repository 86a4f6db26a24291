// Stand-in for Kotlin's lazy { } (SynchronizedLazyImpl), built into the app under another name;
// it hands on to the Kotlin standard library.
package unnamed

class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)
