/*
 * Job 1 clears a debouncer's pending request and finishes its controller unless the controller was
 * cancelled.
 */
package engine

import core.CoreTask
import queueing.WorkQueue

class Debouncer(@JvmField val controller: CoreTask?) {
    @JvmField var pending: Any? = null
}

class DeferredCallback(@JvmField val callback: Runnable) {
    fun fire() = callback.run()
}

class ChannelCallback(@JvmField val owner: WorkQueue)
