/*
 * A page's saved bundle and its view lifecycle's saved state. Job 16 moves the bundle into
 * savedState and clears savedBundle; job 17 walks the navigator's listeners.
 */
package fragments

import android.os.Bundle

class Page(@JvmField var savedBundle: Bundle?) {
    @JvmField val viewLifecycle = ViewLifecycle()

    class ViewLifecycle {
        @JvmField val savedState = SavedState()
    }

    class SavedState {
        @JvmField var restored: Bundle? = null

        fun restore(bundle: Bundle?) {
            restored = bundle
        }
    }
}

class Navigator {
    @JvmField val listeners = ArrayList<Any?>()
}
