/*
 * Keeps instances by numeric id in three maps. referenceIds maps each weak reference back to its
 * id, weakInstances holds that reference by id, and strongInstances holds the object kept alive
 * for the id. TrackedReference registers with referenceQueue, so the collector enqueues it once
 * its referent becomes unreachable. Construction posts the first cleanup after cleanupIntervalMs.
 * The test shows that each cleanup run drops an enqueued id from all three maps and reposts itself
 * until isClosed is set.
 */
package app.workers

import android.os.Handler
import io.flutter.plugin.common.BinaryMessenger
import messaging.Codec
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.function.Supplier

/** Keeps instances by id; [cleanupTask] (job 0) releases those whose references the collector enqueued. */
class InstanceManager(@JvmField val finalizationListener: ValueHolder, @JvmField val handler: Handler) {
    @JvmField var isClosed = false
    @JvmField val referenceQueue = ReferenceQueue<Any>()
    @JvmField val referenceIds = HashMap<TrackedReference, Long>()
    @JvmField val weakInstances = HashMap<Long, TrackedReference>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    @JvmField val cleanupTask = DispatchRunnable(this, 0)
    @JvmField val cleanupIntervalMs = 3000L

    init {
        handler.postDelayed(cleanupTask, cleanupIntervalMs)
    }
}

class TrackedReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

class ReleasedInstance(@JvmField val identifier: Long)

class ValueHolder(@JvmField val value: Any?)

class PigeonApiRegistrar(@JvmField val messenger: BinaryMessenger) {
    companion object {
        @JvmField val codec = Supplier { Codec() }
    }
}
