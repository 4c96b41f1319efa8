/*
 * Cancelled keeps job 1 from finishing a controller; CollectionScheduler records its run and next
 * task.
 */
package tasks

class TaskState {
    @JvmField var isCancelled = false
    @JvmField var isFinished = false
}

class CollectionScheduler(@JvmField val localStorage: Any, @JvmField val collector: Any, @JvmField val scheduler: Any) {
    @JvmField var hasRun = false
    @JvmField var task: Any? = null
}
