/*
 * Items waiting in order for serialExecutor to drain them; current stops a drain.
 */
package queueing

import java.util.concurrent.Executor

class WorkQueue(@JvmField val serialExecutor: Executor) {
    @JvmField val pending = ArrayList<Any>()
    @JvmField var current: Any? = null
}
