// Stand-in for kotlinx-coroutines internals (job and completion nodes, dispatched and cancellable
// continuations, thread-context handling, flow completion actions), built into the app under other
// names.
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ThreadContextElement

interface CoroutineJob : CoroutineContext.Element {
    fun isActive(): Boolean

    fun getCancellationException(): CancellationException

    fun invokeOnCompletion(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): DisposableHandle
}

interface CoroutineJobImpl : CoroutineJob {
    fun invokeOnCompletionInternal(invokeImmediately: Boolean, node: CompletionNode): DisposableHandle
}

interface CompletionNode {
    fun getOnCancelling(): Boolean

    fun invoke(cause: Throwable?)
}

object ContextKeys {
    val JOB = object : CoroutineContext.Key<CoroutineJob> {}
}

interface Collector

interface CompletionAction {
    suspend fun run(collector: Collector, cause: Throwable?)
}

// A Throwable state is a failure; any other state is the value.
class ResumableTask(@Volatile @JvmField var state: Any?) {
    /**
     * A Throwable state always counts as a failure in this stub, unlike kotlinx-coroutines, which
     * wraps a failure in a CompletedExceptionally holder, so there a Throwable can also be a
     * successful value.
     */
    fun getExceptionalResult(state: Any?): Throwable? = state as? Throwable

    fun getSuccessfulResult(state: Any?): Any? = state

    companion object {
        val STATE_UPDATER: AtomicReferenceFieldUpdater<ResumableTask, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(ResumableTask::class.java, Any::class.java, "state")
    }
}

class DispatchedCall(
    val continuation: Continuation<Any?>,
    val countOrElement: Any?,
) : Continuation<Any?> by continuation

class ContextContinuation(
    override val context: CoroutineContext,
    private val continuation: Continuation<Any?>,
) : Continuation<Any?> {
    override fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)
}

object ContinuationWrappers {
    fun wrapWithContinuationImpl(block: TwoArgFunction?, value: Any?, frame: Continuation<Any?>): Any? =
        block?.invoke(value, frame)
}

@Suppress("UNCHECKED_CAST")
object ThreadContexts {
    val NO_THREAD_ELEMENTS = Any()

    // Sets the given element, or else every thread-context element of the context, and returns
    // the elements with their old values.
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        val elements = if (countOrElement is ThreadContextElement<*>) {
            listOf(countOrElement)
        } else {
            context.fold(listOf<ThreadContextElement<*>>()) { list, e -> if (e is ThreadContextElement<*>) list + e else list }
        }
        if (elements.isEmpty()) return NO_THREAD_ELEMENTS
        return elements.map { it to (it as ThreadContextElement<Any?>).updateThreadContext(context) }
    }

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return
        for ((element, old) in (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed()) {
            element.restoreThreadContext(context, old)
        }
    }
}

interface UndispatchedCompletion {
    fun saveThreadContext(context: CoroutineContext, oldValue: Any?)

    fun clearThreadContext(): Boolean
}

object UndispatchedSupport {
    // Hands the old thread context to the nearest undispatched coroutine among the caller frames.
    fun updateUndispatchedCompletion(
        continuation: Continuation<*>,
        context: CoroutineContext,
        oldValue: Any?,
    ): UndispatchedCompletion? {
        // This stub always walks the caller frames, unlike kotlinx-coroutines, which first returns
        // null unless the context carries its undispatched-coroutine marker.
        var frame = continuation as? CoroutineStackFrame
        while (frame != null) {
            if (frame is UndispatchedCompletion) {
                frame.saveThreadContext(context, oldValue)
                return frame
            }
            frame = frame.callerFrame
        }
        return null
    }
}
