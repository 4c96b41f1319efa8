/*
 * Runs two DispatchRunnable jobs under Robolectric and prints what each leaves: the saved
 * preference string of a PersistedQueue, then the index_entries rows built from two
 * remote_documents rows.
 */
package example

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import app.workers.DispatchRunnable
import app.workers.PersistedQueue
import async.Scheduler
import backfill.BackfillScheduler
import local.Backfiller
import local.SqlStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for two jobs: 24 stores a queue, 8 backfills the index. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("queue", Context.MODE_PRIVATE)
        val queue = PersistedQueue(preferences, "topics", ",")
        queue.queue.addAll(listOf("news", "sport"))
        Handler(Looper.getMainLooper()).post(DispatchRunnable(queue, 24))
        // Runs the runnable posted above; without this, the print below would run before the job.
        shadowOf(Looper.getMainLooper()).idle()
        println("stored queue: " + preferences.getString("topics", null))

        // Passing null opens an in-memory database that exists only for this test.
        val store = SqlStore(SQLiteDatabase.create(null))
        store.execute("INSERT INTO remote_documents VALUES ('rooms/a', '{}'), ('rooms/b', '{}')")
        // Called directly on the test thread, so the backfill is done before the query below.
        DispatchRunnable(BackfillScheduler(Backfiller(store), Scheduler()), 8).run()
        store.query("SELECT path FROM index_entries").forEachRow { println("index entry: " + it.getString(0)) }
    }
}
