/*
 * Work Scheduler runs after a delay under a timer kind; future holds the pending run until
 * cleared.
 */
package timing

import async.Scheduler
import async.TimerKind
import java.util.concurrent.ScheduledFuture

class DelayedOperation(@JvmField val scheduler: Scheduler, @JvmField val timer: TimerKind, @JvmField val task: Runnable) {
    @JvmField var future: ScheduledFuture<*>? = null

    fun markComplete() {
        future = null
    }
}
