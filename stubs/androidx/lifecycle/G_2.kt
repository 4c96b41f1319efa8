// Stand-in for the process lifecycle owner of androidx's lifecycle-process: a counts started
// activities, b resumed ones, c and d note that pause and stop were sent, f takes the events.
package androidx.lifecycle

typealias m_2 = Lifecycle.Event

class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = Registry()

    class Registry {
        @JvmField var state = Lifecycle.State.INITIALIZED

        fun e(event: m_2) {
            state = event.targetState
        }
    }
}
