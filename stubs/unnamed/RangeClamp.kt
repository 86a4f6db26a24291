// Stand-in for small AndroidX helpers built into the app under one name: ContextCompat's
// checkSelfPermission and main executor, and CameraX's main-thread check.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

fun mainExecutor(context: Context): Executor {
    val handler = Handler(context.mainLooper)
    return Executor { handler.post(it) }
}

fun checkMainThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}

