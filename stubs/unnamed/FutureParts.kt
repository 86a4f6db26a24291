// Stand-in for Guava's AbstractFuture internals (the future, its waiter and listener nodes, the
// atomic helper), built into the app under other names.
package unnamed

class Waiter

class Node

class Listener

abstract class FieldUpdaterHolder(val kind: Int) {
    abstract fun putNext(node: Node?, next: Node?)

    abstract fun putThread(node: Node?, thread: Thread?)

    abstract fun casListeners(waiter: Waiter?, expect: Listener?, update: Listener?): Boolean

    abstract fun casValue(waiter: Waiter?, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(waiter: Waiter?, expect: Node?, update: Node?): Boolean
}
