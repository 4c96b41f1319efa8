/*
 * Runs opener when handled; job 6 posts this onto the host's looper.
 */
package navigation

class LinkHandler(@JvmField val host: Any, @JvmField val opener: Runnable) {
    fun handle() = opener.run()
}
