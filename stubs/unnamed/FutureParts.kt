// Stand-in for Guava's AbstractFuture internals (the future, its waiter and listener nodes, the
// atomic helper), built into the app under these names.
package unnamed

class AbstractFuture

class Waiter

class Listener

abstract class FieldUpdaterHolder(val kind: Int) {
    abstract fun putNext(waiter: Waiter?, next: Waiter?)

    abstract fun putThread(waiter: Waiter?, thread: Thread?)

    abstract fun casListeners(future: AbstractFuture?, expect: Listener?, update: Listener?): Boolean

    abstract fun casValue(future: AbstractFuture?, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: AbstractFuture?, expect: Waiter?, update: Waiter?): Boolean
}
