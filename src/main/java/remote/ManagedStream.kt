package remote

import async.Scheduler
import util.Utils

enum class StreamState { Initial, Open, Healthy }

class ManagedStream(@JvmField val scheduler: Scheduler) {
    @JvmField var state = StreamState.Initial
    @JvmField val backoff = Backoff()
    @JvmField var healthCheck: Any? = null

    /** The delay before a reconnect; [reset] returns it to the shortest. */
    class Backoff {
        /**
         * Starts at MIN_DELAY_MS, which job 12 also restores when the stream opens.
         */
        @JvmField var delayMs = MIN_DELAY_MS

        fun reset() {
            delayMs = MIN_DELAY_MS
        }
    }

    companion object {
        const val MIN_DELAY_MS = 1000L
        const val healthCheckTimeoutMs = 10_000L
    }
}

/** Kind 1, the health check: an open stream that lasted this long is healthy. */
class StreamRunnable(@JvmField val stream: ManagedStream, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // Cleared first, so once the check has fired the stream shows no pending check.
        stream.healthCheck = null
        // A stream in any other state, including one already Healthy, is left as it is.
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

/** The backend's documents: no backend runs here, so they are kept in memory. */
class RemoteLink(@JvmField val datastore: MutableMap<String, Any?>)

/** The online state: 1 while waiting for the backend, 3 when offline. */
class ConnectivityTracker {
    @JvmField var onlineTimer: Any? = null
    /**
     * Job 13 moves 1 to 3 and clears onlineTimer. Dispatching it again from 3 throws
     * IllegalStateException.
     */
    @JvmField var state = 0

    /**
     * Level 1 logs at debug priority.
     */
    fun log(message: String) = Utils.log(1, "ConnectivityTracker", "%s", message)

    fun setState(state: Int) {
        this.state = state
    }
}
