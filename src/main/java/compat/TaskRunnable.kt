package compat

import android.app.Application
import app.workers.DispatchRunnable
import recreation.LifecycleCheckCallbacks

/** Kind 12: drains the work queue [target] through job 5. */
class TaskRunnable(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {
    /**
     * Builds a new job-5 runnable on each call. The queue is drained on the calling thread.
     */
    override fun run() = DispatchRunnable(target, 5).run()
}

/** Kind 17 gives the callbacks the token being recreated; 18 unregisters the callbacks from the application. */
class PairRunnable(@JvmField val kind: Int, @JvmField val first: Any, @JvmField val second: Any) : Runnable {
    override fun run() {
        // Any kind other than 17 is handled as 18, so a mismatched target fails with
        // ClassCastException.
        if (kind == 17) {
            (first as LifecycleCheckCallbacks).currentlyRecreatingToken = second
        } else {
            (first as Application).unregisterActivityLifecycleCallbacks(second as LifecycleCheckCallbacks)
        }
    }
}
