package callbacks

import android.util.Log
import app.workers.ReleasedInstance
import messaging.ReplyHandle

/** Kind 1: a null reply from the Dart side means the release failed, which is logged. */
class ResultCallback(@JvmField val target: Any, @JvmField val kind: Int) : ReplyHandle {
    override fun reply(reply: Any?) {
        // Only a null reply counts as a failure. Any other reply is ignored.
        if (reply == null) {
            Log.e("InstanceManager", "Failed to remove Dart strong reference with identifier: " + (target as ReleasedInstance).identifier)
        }
    }
}
