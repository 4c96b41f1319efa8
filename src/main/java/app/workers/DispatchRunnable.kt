/*
 * Runs one of many unrelated small jobs on the thread that calls run, picking the job from kind
 * and casting target to the type that job needs. A target of the wrong type fails its cast with a
 * ClassCastException. Several jobs reschedule themselves by building a new DispatchRunnable with
 * the same target and kind, so one instance stands for one run and the chain carries on through
 * the scheduler. Jobs that touch shared state hold the lock the target exposes (provider.lock, the
 * queue, the markable reference) just long enough to read or swap that state. Slower work or
 * callbacks run after the lock is released.
 */
package app.workers

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import api.TransactionFunction
import async.Scheduler
import async.TimerKind
import auth.UserIdentity
import backfill.BackfillScheduler
import callbacks.ResultCallback
import checks.Checks
import com.google.android.gms.tasks.Task
import compat.PairRunnable
import compat.TaskRunnable
import components.DrawTracker
import components.OneShot
import core.CompletionListener
import core.CoreTask
import core.PendingTransaction
import emoji.FontMetadataLoader
import engine.ChannelCallback
import engine.Debouncer
import engine.DeferredCallback
import entries.QueuedItem
import fragments.Navigator
import fragments.Page
import functions.BoundSupplier
import hosting.HostController
import io.flutter.embedding.engine.FlutterJNI
import listeners.StreamCallback
import loader.EngineLoader
import loader.InitTask
import local.Backfiller
import local.FlagSetter
import local.LocalStorage
import local.LruCollector
import local.SqlStore
import messaging.Codec
import messaging.ReplyHandle
import metadata.DirtyValue
import model.WriteBatchRecord
import navigation.LinkHandler
import queueing.WorkQueue
import recreation.ActivityRecreator
import recreation.LifecycleCheckCallbacks
import remote.ConnectivityTracker
import remote.ManagedStream
import remote.RemoteLink
import remote.StreamRunnable
import remote.StreamState
import scheduling.ScheduledWork
import storage.KeyValueWriter
import support.IntentWork
import support.MergedDelegate
import tasks.CollectionScheduler
import tasks.TaskState
import text.TraceLabels
import timing.DelayedOperation
import typeface.FontFiles
import typeface.TypefaceFactory
import util.Utils
import java.util.ArrayDeque
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicMarkableReference

/**
 * Runs one of several small tasks, chosen by [kind], against [target].
 */
@Suppress("UNCHECKED_CAST")
class DispatchRunnable(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {
    /**
     * Every branch ends by returning or throwing. Kinds above 27 fall to the else branch and need
     * a DirtyValue target.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val cleaner = target as InstanceManager
                // Once closed, the cleaner neither drains nor reschedules, so this kind stops
                // repeating.
                if (!cleaner.isClosed) {
                    while (true) {
                        // Drains every reference the garbage collector has queued so far, and
                        // stops at the first null poll.
                        val ref = cleaner.referenceQueue.poll() as TrackedReference? ?: break
                        // A queued reference with no recorded id is skipped. Removing the id here
                        // means a reference is handled at most once.
                        val key = cleaner.referenceIds.remove(ref) as Long?
                        if (key != null) {
                            // Both maps are cleared for the key before the remote side is told, so
                            // no local lookup finds the released instance while the message is in
                            // flight.
                            cleaner.weakInstances.remove(key)
                            cleaner.strongInstances.remove(key)
                            val releasedInstance = ReleasedInstance(key)
                            val registrar = cleaner.finalizationListener.value as PigeonApiRegistrar
                            val codec = PigeonApiRegistrar.codec.get() as Codec
                            val messenger = registrar.messenger
                            // Sends the released key as a one-element list on the
                            // removeStrongReference channel. The reply is passed to a
                            // ResultCallback that holds the ReleasedInstance.
                            MergedDelegate(
                                26,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                messenger, codec, null
                            ).send(Utils.singletonList(key), ResultCallback(releasedInstance, 1))
                        }
                    }
                    // Re-arms the periodic cleanup while the cleaner is still open. A run that
                    // throws partway skips this and ends the cycle.
                    cleaner.handler.postDelayed(cleaner.cleanupTask, cleaner.cleanupIntervalMs)
                }
            }
            1 -> {
                val debouncer = target as Debouncer
                val controller = debouncer.controller
                if (controller != null) {
                    val state = controller.state as TaskState
                    // Finishes the controller only while it is still live. Pending is cleared in
                    // every case, even with no controller.
                    if (!state.isCancelled && !state.isFinished) {
                        controller.finish()
                    }
                }
                debouncer.pending = null
            }
            2 -> {
                val observer = target as DeferredCallback
                observer.fire()
            }
            3 -> {
                val callback = target as ChannelCallback
                val owner = callback.owner
                // The work is handed to the owner's serial executor, so it runs after anything
                // already queued there rather than on the calling thread.
                owner.serialExecutor.execute(TaskRunnable(owner, 12))
            }
            4 -> {
                val work = target as ScheduledWork
                work.perform()
            }
            5 -> {
                val queue = target as WorkQueue
                while (true) {
                    val pending = queue.pending
                    // Stops when the queue is empty or while an item is current. If an action sets
                    // current, the next check ends the loop.
                    if (pending.isEmpty() || queue.current != null) {
                        return
                    }
                    (pending[0] as QueuedItem).action.run()
                    pending.removeAt(0)
                }
            }
            6 -> {
                val linkHandler = target as LinkHandler
                // Posts an IndexedAction of kind 13 to the host instead of running it here.
                val ref = IndexedAction(linkHandler, 13)
                (linkHandler.host as HostController).post(ref)
            }
            7 -> {
                val runner = target as CoreTask
                val remote = runner.primary as RemoteLink
                // Builds a fresh transaction over the remote's datastore and passes it to the
                // function. The completion listener runs on the scheduler's executor and receives
                // the same transaction.
                val transaction = PendingTransaction(remote.datastore)
                ((runner.function as TransactionFunction).apply(transaction) as Task<Any?>)
                    .addOnCompleteListener(
                        (runner.queue as Scheduler).executor,
                        CompletionListener(0, runner, transaction)
                    )
            }
            8 -> {
                val indexBackfiller = target as BackfillScheduler
                val backfiller = indexBackfiller.backfiller as Backfiller
                val action = IndexedAction(backfiller, 15)
                // The backfill runs inside one named persistence transaction. The returned count
                // is the number logged as written.
                val length = backfiller.persistence.runTransaction("Backfill Indexes", action) as Int
                Utils.log(1, "IndexBackfiller", "Documents written: %s", length)
                val delayMs = Backfiller.intervalMs
                val timer = TimerKind.INDEX_BACKFILL
                val next = DispatchRunnable(indexBackfiller, 8)
                // Reschedules this same kind after intervalMs and stores the handle in task. If
                // the transaction throws, this line is never reached and the chain stops.
                indexBackfiller.task = (indexBackfiller.scheduler as Scheduler).schedule(timer, delayMs, next)
            }
            9 -> {
                val manager = target as CollectionScheduler
                val localStorage = manager.localStorage as LocalStorage
                val collector = manager.collector as LruCollector
                val action = BoundSupplier(6, localStorage, collector)
                localStorage.persistence.runTransaction("Collect garbage", action)
                // hasRun is set only after a collection finishes without throwing, and before the
                // next run is scheduled.
                manager.hasRun = true
                val delay = LruCollector.collectionDelayMs
                val timer = TimerKind.GARBAGE_COLLECTION
                val next = DispatchRunnable(manager, 9)
                manager.task = (manager.scheduler as Scheduler).schedule(timer, delay, next)
            }
            10 -> {
                // A one-element array lets the row callback set a flag that this code reads after
                // the query.
                val hasOverlayMigration = arrayOf(false)
                val connection = target as ValueHolder
                val store = connection.value as SqlStore
                store.query("SELECT migration_name FROM data_migrations")
                    .forEachRow(FlagSetter(hasOverlayMigration, 1))
                // All the overlay work and the marker delete happen only when the row callback has
                // set the flag.
                if (hasOverlayMigration[0]) {
                    val mutationQueueUids = HashSet<String>()
                    // Uids are gathered into a set first, so each user is handled once even if
                    // several rows share a uid. The cursor is closed by use before any per-user
                    // work begins.
                    store.query("SELECT DISTINCT uid FROM mutation_queues").openCursor().use { cursor ->
                        while (cursor.moveToNext()) {
                            mutationQueueUids.add(cursor.getString(0))
                        }
                    }
                    for (uid in mutationQueueUids) {
                        val user = UserIdentity(uid)
                        val mutationQueue = store.mutationQueue(user, store.indexStore(user))
                        val keySet = HashSet<Any?>()
                        // Collects every key touched by any pending write batch of this user.
                        // Duplicate keys across batches collapse in the set.
                        for (batch in (mutationQueue as CoreTask).allBatches() as ArrayList<WriteBatchRecord>) {
                            keySet.addAll(batch.keys())
                        }
                        val overlays = store.overlayCache(user)
                        val indexes = store.indexStore(user)
                        val documents = store.remoteDocumentCache
                        // Recomputes overlays only for the documents named by those keys.
                        MergedDelegate(documents, mutationQueue, overlays, indexes, 15)
                            .recalculateOverlays(documents.getAll(keySet))
                    }
                    // The marker row is deleted only after every user has been processed. An
                    // exception earlier leaves it in place.
                    store.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            11 -> {
                val provider = target as FontMetadataLoader
                // A cleared callback means nobody is waiting, so the fetch is skipped entirely.
                synchronized(provider.lock) {
                    if (provider.callback == null) {
                        return
                    }
                }
                try {
                    val fontInfo = provider.fetchFont()
                    val statusCode = fontInfo.resultCode
                    // For status 2 the lock is only taken and released, with nothing done inside.
                    // Any nonzero status, 2 included, then throws and reaches onFailed through the
                    // catch below.
                    if (statusCode == 2) {
                        synchronized(provider.lock) {}
                    }
                    if (statusCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($statusCode)")
                    }
                    // Each beginSection has an endSection in a finally, so the trace sections stay
                    // balanced when creating the typeface or reading the buffer throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val repo = try {
                        val context = provider.context
                        val fontInfos = arrayOf(fontInfo)
                        Trace.beginSection(TraceLabels.truncate("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            TypefaceFactory.impl.createFromFontInfo(context, fontInfos, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = FontFiles.mmap(provider.context, fontInfo.uri)
                        // A null typeface or an unmapped file both become a failure delivered to
                        // onFailed.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            // The repo pairs the typeface with metadata read from the mapped font
                            // file.
                            MergedDelegate(typeface, Utils.readMetadata(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(provider.lock) {
                        // The callback is read again under the lock, since it may have been
                        // cleared during the fetch. A null callback drops the result silently.
                        provider.callback?.onLoaded(repo)
                    }
                    // cleanUp runs after both success and failure. On success it sits outside the
                    // catch-all only in the sense that it follows onLoaded.
                    provider.cleanUp()
                } catch (t: Throwable) {
                    synchronized(provider.lock) {
                        provider.callback?.onFailed(t)
                    }
                    provider.cleanUp()
                }
            }
            12 -> {
                val listenable = target as StreamCallback
                val streamWatcher = listenable.stream as ManagedStream
                val className = streamWatcher.javaClass.simpleName
                Utils.log(1, className, "(%x) Stream is open", System.identityHashCode(streamWatcher))
                // Marks the stream Open and resets the backoff, so the next reconnect delay starts
                // from its initial value.
                streamWatcher.state = StreamState.Open
                streamWatcher.backoff.reset()
                // A health-check timeout is scheduled only if none is pending, so repeated open
                // events don't stack timers.
                if (streamWatcher.healthCheck == null) {
                    val check = StreamRunnable(streamWatcher, 1)
                    val timeoutMs = ManagedStream.healthCheckTimeoutMs
                    val timer = TimerKind.HEALTH_CHECK_TIMEOUT
                    streamWatcher.healthCheck = streamWatcher.scheduler.schedule(timer, timeoutMs, check)
                }
            }
            13 -> {
                val disconnectedDelegate = target as ConnectivityTracker
                // The timer field is cleared first, so it holds null even if the verify below
                // fails.
                disconnectedDelegate.onlineTimer = null
                Checks.verify(
                    "Timer should be canceled if we transitioned to a different state.",
                    disconnectedDelegate.state == 1
                )
                disconnectedDelegate.log("Backend didn't respond within 10 seconds\n")
                // Reached only when the state is still 1. The transition to state 3 is logged just
                // before it.
                disconnectedDelegate.setState(3)
            }
            14 -> {
                val t = target as Throwable
                // Always throws. An OutOfMemoryError is rethrown as a new OutOfMemoryError with
                // the original as its cause, so the error type is kept. Anything else is wrapped
                // in a RuntimeException.
                if (t is OutOfMemoryError) {
                    val error = OutOfMemoryError("Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    error.initCause(t)
                    throw error
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", t)
            }
            15 -> {
                val operation = target as DelayedOperation
                (operation.scheduler as Scheduler).assertOnQueue()
                // The task runs only while a future is still recorded. markComplete is called
                // before the task, so the operation is already complete while its task runs.
                if (operation.future as ScheduledFuture<*>? != null) {
                    operation.markComplete()
                    val runnable = operation.task as Runnable
                    runnable.run()
                }
            }
            16 -> {
                val page = target as Page
                val viewLifecycle = page.viewLifecycle
                val onSaveInstanceStateBundle = page.savedBundle
                // Restores the view lifecycle's saved state from the stored bundle, then drops the
                // bundle.
                viewLifecycle.savedState.restore(onSaveInstanceStateBundle)
                page.savedBundle = null
            }
            17 -> {
                val navigator = target as Navigator
                val iterator = navigator.listeners.iterator()
                // Any registered listener fails the cast below.
                if (iterator.hasNext()) {
                    iterator.next()!!
                    throw ClassCastException()
                }
            }
            18 -> {
                val initTask = target as InitTask
                val engineLoader = initTask.loader as EngineLoader
                val flutterJNI = engineLoader.flutterJni as FlutterJNI
                // Calls prefetchDefaultFontManager on the engine loader's FlutterJNI instance.
                flutterJNI.prefetchDefaultFontManager()
            }
            19 -> {
                val processOwner = target as ProcessLifecycleOwner
                val lifecycle = processOwner.registry
                // With no resumed activity, ON_PAUSE is sent; ON_STOP also needs no started
                // activity and follows only once the pause has been recorded.
                if (processOwner.resumedCounter == 0) {
                    processOwner.pauseSent = true
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (processOwner.startedCounter == 0 && processOwner.pauseSent) {
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    processOwner.stopSent = true
                }
            }
            20 -> {
                val oneShot = target as OneShot
                // Runs the pending action at most once. If run throws, pending is not cleared and
                // a later run retries it.
                val primary = oneShot.pending
                if (primary != null) {
                    primary.run()
                    oneShot.pending = null
                }
            }
            21 -> {
                val tracker = target as DrawTracker
                // Calls the static notifyDrawn with the tracker.
                DrawTracker.notifyDrawn(tracker)
            }
            22 -> {
                val request = target as com.google.firebase.storage.s_2
                // The finally makes the second call follow the first even when the first throws.
                try {
                    request.k()
                } finally {
                    request.a()
                }
            }
            23 -> {
                val platform = target as io.flutter.plugin.platform.p
                platform.f(false)
            }
            24 -> {
                val storage = target as PersistedQueue
                // Holds the queue's lock while serializing, so the deque can't change
                // mid-iteration through code that takes the same lock. commit writes synchronously
                // before the lock is released.
                synchronized(storage.queue as ArrayDeque<*>) {
                    val editor = (storage.preferences as SharedPreferences).edit()
                    val key = storage.key as String
                    val builder = StringBuilder()
                    // Each entry is followed by the separator, trailing one included. Entries a
                    // and b with separator "," are stored as "a,b,". An empty queue stores an
                    // empty string.
                    for (entry in storage.queue as ArrayDeque<String>) {
                        builder.append(entry)
                        builder.append(storage.separator as String)
                    }
                    editor.putString(key, builder.toString()).commit()
                }
            }
            25 -> {
                val intent = target as IntentWork
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + intent.intent.action + " finishing."
                )
                // Completes the waiting task with null after logging. trySetResult doesn't throw
                // if the task is already complete.
                intent.completion.trySetResult(null)
            }
            26 -> {
                val channel = target as ReplyHandle
                // Replies on the handle with a null value.
                channel.reply(null)
            }
            27 -> {
                val activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Only API 26 and 27 need the reflective relaunch. Below that, the
                        // reflection path still runs but ends in activity.recreate.
                        val requiresReflection = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
                        val relaunch = ActivityRecreator.relaunchMethod
                        // The reflection path needs the relaunch method on 26 and 27, and on every
                        // API at least one of the two stop methods. Otherwise it goes straight to
                        // a plain recreate.
                        if ((!requiresReflection || relaunch != null) &&
                            (ActivityRecreator.performStopCompatMethod != null || ActivityRecreator.performStopMethod != null)
                        ) {
                            try {
                                val mToken = ActivityRecreator.tokenField.get(activity)
                                // A null token or main thread skips the reflection path and falls
                                // through to the plain recreate.
                                if (mToken != null) {
                                    val mainThread = ActivityRecreator.mainThreadField.get(activity)
                                    if (mainThread != null) {
                                        val application = activity.application
                                        val callbacks = LifecycleCheckCallbacks(activity)
                                        // The callbacks are registered before the relaunch, so
                                        // they observe the activity's lifecycle during it.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        val handler = ActivityRecreator.mainHandler
                                        // Posted to the main handler before the relaunch or
                                        // recreate, with the callbacks and the activity's token.
                                        handler.post(PairRunnable(17, callbacks, mToken))
                                        try {
                                            if (requiresReflection) {
                                                // The relaunch gets the token and fixed arguments:
                                                // nulls, zero and falses.
                                                relaunch.invoke(
                                                    mainThread,
                                                    mToken,
                                                    null, null, 0, false, null, null,
                                                    false,
                                                    false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // Posted in a finally, so the follow-up with the
                                            // application and the callbacks is queued even if the
                                            // relaunch throws.
                                            handler.post(PairRunnable(18, application, callbacks))
                                        }
                                        // On success, return skips the fallback recreate below. A
                                        // throw anywhere in the try is swallowed, and the plain
                                        // recreate runs instead.
                                        return
                                    }
                                }
                            } catch (t: Throwable) {
                                // falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            else -> {
                val pendingValue = target as DirtyValue
                val reference = pendingValue.reference as AtomicMarkableReference<String?>
                var value: String? = null
                var changed = false
                // Reads the value and clears the mark in one locked step, so a concurrent change
                // either lands before this read or leaves the mark set for a later run.
                synchronized(reference) {
                    if (reference.isMarked) {
                        value = reference.reference
                        reference.set(value, false)
                        changed = true
                    }
                }
                // The write happens outside the lock, and only when the mark was set. An unmarked
                // reference writes nothing, and a marked null value is written as null.
                if (changed) {
                    (pendingValue.store as KeyValueWriter).write(pendingValue.identifier as String, value)
                }
            }
        }
    }
}
