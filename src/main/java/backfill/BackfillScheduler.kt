/*
 * Backfiller and scheduler; task keeps the next scheduled INDEX_BACKFILL operation.
 */
package backfill

class BackfillScheduler(@JvmField val backfiller: Any, @JvmField val scheduler: Any) {
    @JvmField var task: Any? = null
}
