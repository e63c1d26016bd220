// Stand-in for the Anko library (org.jetbrains.anko): only the members this app calls.
package org.jetbrains.anko

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Receiver of a [doAsync] task. It holds the object doAsync was called on only weakly, so a
 * long task does not keep an Activity or Fragment alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [task] on a background thread. An exception thrown by the task goes to
 * [exceptionHandler] (called on that background thread) or, without one, is written to the log;
 * it never reaches the caller's thread.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) {
                exceptionHandler(t)
            } else {
                Log.e(BackgroundExecutor.TAG, "doAsync task failed", t)
            }
        }
        Unit
    })
}

private object BackgroundExecutor {
    const val TAG = "doAsync"

    private val threadCount = AtomicInteger()

    private val executor: ExecutorService = Executors.newCachedThreadPool(ThreadFactory { runnable ->
        Thread(runnable, "doAsync-" + threadCount.incrementAndGet()).apply { isDaemon = true }
    })

    fun <R> submit(task: Callable<R>): Future<R> = executor.submit(task)
}
