/*
 * OneShot runs pending at most once; notifyDrawn runs onDrawn on every call.
 */
package components

class OneShot(@JvmField var pending: Runnable?)

class DrawTracker(@JvmField val onDrawn: Runnable) {
    companion object {
        @JvmStatic
        fun notifyDrawn(tracker: DrawTracker) = tracker.onDrawn.run()
    }
}
