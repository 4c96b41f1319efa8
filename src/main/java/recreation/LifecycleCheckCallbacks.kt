/*
 * Tracks whether the watched activity has started and whether it was destroyed. PairRunnable kind
 * 17 hands it the token of the activity being recreated, and kind 18 unregisters it. The only
 * action it takes happens in onActivityPaused, which reflects into ActivityRecreator's members.
 */
package recreation

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Watches [activity] while it is recreated; a stop the platform misses is posted for its token. */
class LifecycleCheckCallbacks(private var activity: Activity?) : Application.ActivityLifecycleCallbacks {
    @JvmField var currentlyRecreatingToken: Any? = null
    private var started = false
    private var destroyed = false

    override fun onActivityStarted(a: Activity) {
        if (a === activity) started = true
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a === activity) {
            // Dropping the reference lets the destroyed activity be collected.
            activity = null
            destroyed = true
        }
    }

    /** When the destroyed activity pauses before it started again, its stop is posted. */
    override fun onActivityPaused(a: Activity) {
        val token = currentlyRecreatingToken
        // Goes on only if the watched activity was destroyed without starting and the paused
        // activity's token is that same object. A null tokenField reads as null, which never
        // matches the non-null token.
        if (!destroyed || started || token == null || ActivityRecreator.tokenField?.get(a) !== token) return
        // Clearing the token first means at most one stop is posted per token handed in.
        currentlyRecreatingToken = null
        val thread = ActivityRecreator.mainThreadField.get(a)
        // Posting makes the stop run after this pause callback has returned.
        ActivityRecreator.mainHandler.post {
            val stop = ActivityRecreator.performStopMethod
            // Any failure from the reflective call is swallowed.
            runCatching {
                if (stop != null) stop.invoke(thread, token, false, "recreate")
                else ActivityRecreator.performStopCompatMethod?.invoke(thread, token, false)
            }
        }
    }

    override fun onActivityCreated(a: Activity, state: Bundle?) {}

    override fun onActivityResumed(a: Activity) {}

    override fun onActivityStopped(a: Activity) {}

    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
}
