/*
 * Wraps a runnable; job 4 runs it through perform.
 */
package scheduling

class ScheduledWork(@JvmField val work: Runnable) {
    fun perform() = work.run()
}
