/*
 * Drives each DispatchRunnable job inline on the test thread against the program's classes.
 * Robolectric supplies Android: a main looper that runs posted work only when idled, shared
 * preferences, activities and the log. JUnit makes a new instance per test, so each test gets a
 * fresh in-memory SQLite store and scheduler, and the database is closed afterwards. runs counts
 * how often callbacks fire. Each test asserts the state a job leaves behind, including what it
 * posts, reschedules or throws.
 */
package app.workers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import api.TransactionFunction
import async.Scheduler
import async.TimerKind
import backfill.BackfillScheduler
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.s_2
import components.DrawTracker
import components.OneShot
import core.CoreTask
import emoji.FontMetadataLoader
import engine.ChannelCallback
import engine.Debouncer
import engine.DeferredCallback
import entries.QueuedItem
import fragments.Navigator
import fragments.Page
import hosting.HostController
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.p
import listeners.StreamCallback
import loader.EngineLoader
import loader.InitTask
import local.Backfiller
import local.LocalStorage
import local.LruCollector
import local.SqlStore
import messaging.ReplyHandle
import metadata.DirtyValue
import navigation.LinkHandler
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import queueing.WorkQueue
import remote.ConnectivityTracker
import remote.ManagedStream
import remote.RemoteLink
import remote.StreamState
import scheduling.ScheduledWork
import storage.KeyValueWriter
import support.IntentWork
import support.MergedDelegate
import tasks.CollectionScheduler
import timing.DelayedOperation
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Each job through DispatchRunnable, with the classes the program joins it to. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    /**
     * create(null) gives an in-memory database, so nothing outlives the test.
     */
    private val store = SqlStore(SQLiteDatabase.create(null))
    private val scheduler = Scheduler()
    private var runs = 0
    private val count = Runnable { runs++ }

    @After
    fun close() = store.db.close()

    /**
     * Runs the job inline; anything it posts or schedules happens later.
     */
    private fun dispatch(target: Any, kind: Int) = DispatchRunnable(target, kind).run()

    /**
     * The paused main looper runs posted work only here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the first column of every row, in the query's order.
     */
    private fun rows(sql: String) = ArrayList<String>().also { rows -> store.query(sql).forEachRow { rows.add(it.getString(0)) } }

    @Test
    fun job0ReleasesCollectedInstancesUntilClosed() {
        val handler = Handler(Looper.getMainLooper())
        val manager = InstanceManager(ValueHolder(PigeonApiRegistrar(BinaryMessenger())), handler)
        // enqueue queues the reference directly, as the collector would, without waiting for a
        // collection.
        val ref = TrackedReference(Any(), manager.referenceQueue)
        manager.referenceIds[ref] = 7L
        manager.weakInstances[7L] = ref
        // The id is set in all three maps so the test can see the cleanup clear each one.
        manager.strongInstances[7L] = ref
        ref.enqueue()
        // In the open pass the run must repost cleanupTask, and in the closed pass it must not.
        for (closed in listOf(false, true)) {
            manager.isClosed = closed
            // Removes the post left by construction or by the previous run, so hasCallbacks
            // reflects only this run.
            handler.removeCallbacks(manager.cleanupTask)
            manager.cleanupTask.run()
            assertEquals(!closed, handler.hasCallbacks(manager.cleanupTask))
        }
        assertTrue(manager.referenceIds.isEmpty() && manager.weakInstances.isEmpty() && manager.strongInstances.isEmpty())
        // ResultCallback logs this when the release request gets a null reply.
        assertTrue(ShadowLog.getLogs().any { it.msg == "Failed to remove Dart strong reference with identifier: 7" })
    }

    @Test
    fun job1FinishesControllerUnlessCancelled() {
        val cancelled = CoreTask(null, null, null).apply { state.isCancelled = true }
        // Both tasks must have pending cleared, but only the uncancelled one is finished.
        for (task in listOf(CoreTask(null, null, null), cancelled)) {
            val debouncer = Debouncer(task).apply { pending = "request" }
            dispatch(debouncer, 1)
            assertTrue(debouncer.pending == null && task.state.isFinished == (task !== cancelled))
        }
    }

    @Test
    fun jobs2And4And20And21RunTheirCallbacks() {
        val oneShot = OneShot(count)
        // There are five dispatches but four runs, because OneShot is dispatched twice and runs
        // its callback only the first time.
        for ((target, kind) in listOf(DeferredCallback(count) to 2, ScheduledWork(count) to 4, oneShot to 20, oneShot to 20, DrawTracker(count) to 21)) {
            dispatch(target, kind)
        }
        assertEquals(4, runs)
    }

    @Test
    fun jobs3And5DrainInOrderOnSerialExecutor() {
        val posted = ArrayList<Runnable>()
        // The executor only records what is posted, so job 3 runs nothing until the test runs the
        // posted drain.
        val queue = WorkQueue(Executor { posted.add(it) })
        val failing = QueuedItem { throw IllegalStateException() }
        // In the drain, count runs first and the second item then sets current, which must stop
        // the drain before failing.
        queue.pending.addAll(listOf(QueuedItem(count), QueuedItem { queue.current = "busy" }, failing))
        dispatch(ChannelCallback(queue), 3)
        assertEquals(0, runs)
        posted.single().run()
        // Only failing is left; the first two were taken off the queue.
        assertEquals(listOf(failing), queue.pending)
        queue.current = null
        // With current cleared, job 5 drains inline: the failing item's exception escapes and the
        // item stays queued.
        assertThrows(IllegalStateException::class.java) { dispatch(queue, 5) }
        assertEquals(listOf(failing), queue.pending)
        assertEquals(1, runs)
    }

    @Test
    fun job6OpensLinkOnHostLooper() {
        // The opener runs only once the host's looper has run the posted work.
        dispatch(LinkHandler(HostController(Looper.getMainLooper()), count), 6)
        assertEquals(0, runs)
        idle()
        assertEquals(1, runs)
    }

    @Test
    fun job7CommitsWritesWhenTaskCompletes() {
        val datastore = HashMap<String, Any?>()
        val work = TaskCompletionSource<Any?>()
        // The slots hold the remote link, a function that stages doc=1 and returns a task not yet
        // complete, and the scheduler.
        val runner = CoreTask(RemoteLink(datastore), TransactionFunction { it.set("doc", 1); work.task }, scheduler)
        dispatch(runner, 7)
        // Nothing is committed while the function's task is pending.
        assertTrue(datastore.isEmpty())
        work.setResult(null)
        // An empty task on the one-thread executor finishes after everything queued before it, so
        // this waits for work queued there.
        scheduler.executor.submit {}.get()
        assertTrue(datastore == mapOf("doc" to 1) && runner.state.isFinished)
    }

    @Test
    fun jobs8And9IndexAndCollectDocumentsThenReschedule() {
        // Three documents, of which only a is indexed.
        store.execute("INSERT INTO remote_documents VALUES ('a', '{}'), ('b', '{}'), ('c', '{}')")
        store.execute("INSERT INTO index_entries VALUES ('a')")
        val backfill = BackfillScheduler(Backfiller(store), scheduler)
        // Job 8 indexes b and c and then reschedules itself as an INDEX_BACKFILL operation.
        dispatch(backfill, 8)
        assertEquals(listOf("a", "b", "c"), rows("SELECT path FROM index_entries ORDER BY path"))
        assertEquals(TimerKind.INDEX_BACKFILL, (backfill.task as DelayedOperation).timer)
        // maxDocuments 1 against three documents gives an excess of 2, so a and b, the lowest
        // rowids, go and c stays.
        val collection = CollectionScheduler(LocalStorage(store), LruCollector(1), scheduler)
        dispatch(collection, 9)
        assertEquals(listOf("c"), rows("SELECT path FROM remote_documents"))
        assertTrue(collection.hasRun && (collection.task as DelayedOperation).timer == TimerKind.GARBAGE_COLLECTION)
    }

    @Test
    fun job10BuildsOverlaysFromNewestWritesOnlyWithMarker() {
        store.execute("INSERT INTO mutation_queues VALUES ('u')")
        // Batch 1 writes a=a1, and batch 2 writes a=a2 and b=b1.
        store.execute("INSERT INTO mutations VALUES ('u', 1, 'a', 'a1'), ('u', 2, 'a', 'a2'), ('u', 2, 'b', 'b1')")
        val overlays = "SELECT path || '=' || contents FROM document_overlays WHERE uid = 'u' ORDER BY path"
        // Without the BUILD_OVERLAYS marker, job 10 builds nothing.
        dispatch(ValueHolder(store), 10)
        assertTrue(rows(overlays).isEmpty())
        store.execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        dispatch(ValueHolder(store), 10)
        // The newest batch writing each path wins: a takes a2 from batch 2 over a1, and b takes
        // b1.
        assertEquals(listOf("a=a2", "b=b1"), rows(overlays))
        assertEquals(listOf("a", "b"), rows("SELECT path FROM index_entries ORDER BY path"))
        // The marker is removed, so, as the first dispatch showed, a later run builds nothing.
        assertTrue(rows("SELECT * FROM data_migrations").isEmpty())
    }

    @Test
    fun job11LoadsEmojiMetadataOrFails() {
        // One table record, 'meta', whose one data map, 'Emji', holds four bytes.
        val font = ByteBuffer.allocate(60).putInt(0x10000).putInt(1 shl 16).putInt(0).put("meta".toByteArray())
            .putInt(0).putInt(28).putInt(32).putInt(1).putInt(0).putInt(0).putInt(1)
            .put("Emji".toByteArray()).putInt(28).putInt(4).put("data".toByteArray())
        // The first pass reads this file; the delete at the end of each pass makes the second pass
        // fail.
        val file = File.createTempFile("emoji", ".ttf").apply { writeBytes(font.array()) }
        val outcomes = ArrayList<String?>()
        repeat(2) {
            val loader = FontMetadataLoader(RuntimeEnvironment.getApplication(), Uri.fromFile(file))
            loader.callback = object : FontMetadataLoader.Callback {
                override fun onLoaded(repo: MergedDelegate) { outcomes.add(Charsets.US_ASCII.decode(repo.metadata!!).toString()) }
                override fun onFailed(t: Throwable) { outcomes.add(t.message) }
            }
            // Job 11 reports to the callback and then clears it.
            dispatch(loader, 11)
            assertNull(loader.callback)
            file.delete()
        }
        // The failure message carries fetchFont's result code 1 for a missing file.
        assertEquals(listOf("data", "fetchFonts result is not OK. (1)"), outcomes)
    }

    @Test
    fun job12OpensStreamAndChecksHealth() {
        val stream = ManagedStream(scheduler)
        // A raised backoff lets the test see job 12 reset it.
        stream.backoff.delayMs = 8000
        dispatch(StreamCallback(stream), 12)
        assertTrue(stream.state == StreamState.Open && stream.backoff.delayMs == ManagedStream.MIN_DELAY_MS)
        val check = stream.healthCheck as DelayedOperation
        assertEquals(TimerKind.HEALTH_CHECK_TIMEOUT, check.timer)
        // Runs the health check directly instead of waiting for the scheduler.
        check.task.run()
        assertTrue(stream.state == StreamState.Healthy && stream.healthCheck == null)
    }

    @Test
    fun jobs13And14And22ThrowOnTheirErrorPaths() {
        // State 1 with an online timer pending.
        val tracker = ConnectivityTracker().apply { state = 1; onlineTimer = "timer" }
        // Job 13 moves the tracker to state 3 and drops the timer; dispatched again from state 3,
        // it throws.
        dispatch(tracker, 13)
        assertTrue(tracker.state == 3 && tracker.onlineTimer == null)
        assertThrows(IllegalStateException::class.java) { dispatch(tracker, 13) }
        val oom = OutOfMemoryError()
        // An OutOfMemoryError comes back wrapped in a new OutOfMemoryError and any other throwable
        // in a RuntimeException, each with the original as its cause.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { dispatch(oom, 14) }.cause)
        val other = IllegalStateException()
        assertSame(other, assertThrows(RuntimeException::class.java) { dispatch(other, 14) }.cause)
        val request = s_2 { throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { dispatch(request, 22) }
        assertTrue(request.finished)
    }

    @Test
    fun job15RunsOnceAndOnlyOnQueue() {
        val ran = CountDownLatch(1)
        // A 10 ms delay; the task counts the run and releases the latch.
        val operation = scheduler.schedule(TimerKind.INDEX_BACKFILL, 10, Runnable { runs++; ran.countDown() })
        // Off the scheduler's thread, job 15 fails its queue check.
        assertThrows(IllegalStateException::class.java) { dispatch(operation, 15) }
        ran.await(5, TimeUnit.SECONDS)
        // A second run of the same operation on the queue must not run the task again, so runs
        // stays 1.
        scheduler.executor.submit(DispatchRunnable(operation, 15)).get()
        assertEquals(1, runs)
    }

    @Test
    fun jobs16And17And18And23() {
        val bundle = Bundle()
        val page = Page(bundle)
        dispatch(page, 16)
        // The bundle reaches the saved state and the page's own copy is cleared.
        assertTrue(page.viewLifecycle.savedState.restored === bundle && page.savedBundle == null)
        val navigator = Navigator()
        dispatch(navigator, 17)
        navigator.listeners.add("listener")
        // With an empty list job 17 passes, but with a String listener it throws
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { dispatch(navigator, 17) }
        val jni = FlutterJNI()
        dispatch(InitTask(EngineLoader(jni)), 18)
        // Job 18 makes the engine prefetch its font manager.
        assertTrue(jni.fontManagerPrefetched)
        val platform = p()
        dispatch(platform, 23)
        assertEquals(false, platform.value)
    }

    @Test
    fun job19PausesAndStopsOnlyWhenNothingResumed() {
        val idle = ProcessLifecycleOwner()
        // A nonzero resumedCounter must keep job 19 from pausing or stopping.
        val resumed = ProcessLifecycleOwner().apply { resumedCounter = 1 }
        dispatch(idle, 19)
        dispatch(resumed, 19)
        assertTrue(idle.pauseSent && idle.stopSent && !resumed.pauseSent && !resumed.stopSent)
        // Pause and stop move idle to CREATED, while resumed stays INITIALIZED.
        assertEquals(listOf(Lifecycle.State.CREATED, Lifecycle.State.INITIALIZED), listOf(idle.registry.currentState, resumed.registry.currentState))
    }

    @Test
    fun jobs24And25And26AndElseHandOnTheirValues() {
        val queue = PersistedQueue(preferences, "topics", "|")
        queue.queue.addAll(listOf("a", "b"))
        dispatch(queue, 24)
        // Each element is followed by the separator, including the last.
        assertEquals("a|b|", preferences.getString("topics", null))
        val completion = TaskCompletionSource<Void?>()
        dispatch(IntentWork(Intent("sync"), completion), 25)
        // Job 25 completes the work's task with a null result.
        assertTrue(completion.task.isComplete && completion.task.result == null)
        val replies = ArrayList<Any?>()
        dispatch(ReplyHandle { replies.add(it) }, 26)
        // Job 26 replies with null.
        assertEquals(listOf(null), replies)
        val value = DirtyValue("name", KeyValueWriter(preferences))
        value.reference.set("v", true)
        // Kind 99 writes the marked value under its identifier.
        dispatch(value, 99)
        assertEquals("v", preferences.getString("name", null))
        preferences.edit().clear().commit()
        // After the preferences are cleared, a second run writes nothing, so the value is saved
        // only once.
        dispatch(value, 99)
        assertNull(preferences.getString("name", null))
    }

    @Test
    fun job27RecreatesUnlessFinishing() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        dispatch(activity, 27)
        idle()
        // After the looper runs, the controller holds a new instance, so job 27 recreated the
        // activity through the main looper.
        assertNotSame(activity, controller.get())
        val finishing = controller.get().apply { finish() }
        dispatch(finishing, 27)
        idle()
        // A finishing activity is not recreated.
        assertSame(finishing, controller.get())
    }
}
