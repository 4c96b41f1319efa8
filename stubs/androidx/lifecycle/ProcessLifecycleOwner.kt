// Stand-in for the process lifecycle owner of androidx's lifecycle-process, whose counters are private
// there: it counts started and resumed activities, notes that pause and stop were sent, and hands
// the events to a real LifecycleRegistry.
package androidx.lifecycle

/**
 * Unlike the library class, whose constructor is private and reached through get(), this stub is
 * built directly.
 */
class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry
}
