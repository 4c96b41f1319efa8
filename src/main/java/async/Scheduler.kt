/*
 * Runs delayed work on one daemon thread and checks that callers are on it. schedule stores the
 * executor's future on the DelayedOperation it creates, and TimerKind names what each delay is
 * for.
 */
package async

import app.workers.DispatchRunnable
import checks.Checks
import timing.DelayedOperation
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class Scheduler {
    private var thread: Thread? = null
    /**
     * The factory records the thread it makes so assertOnQueue can compare by identity. Until the
     * first task arrives no thread exists, thread is null and the check fails.
     */
    @JvmField val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { work ->
        Thread(work).also { it.isDaemon = true; thread = it }
    }

    /** Runs [task] after [delayMs] through job 15. */
    fun schedule(timer: TimerKind, delayMs: Long, task: Runnable): DelayedOperation {
        val operation = DelayedOperation(this, timer, task)
        operation.future = executor.schedule(DispatchRunnable(operation, 15), delayMs, TimeUnit.MILLISECONDS)
        return operation
    }

    fun assertOnQueue() = Checks.verify("Not on the scheduler's thread", Thread.currentThread() === thread)
}

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }
