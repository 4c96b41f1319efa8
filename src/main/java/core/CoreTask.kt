package core

import api.TransactionFunction
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import auth.UserIdentity
import local.SqlStore
import model.WriteBatchRecord
import tasks.TaskState

/**
 * One class in several roles: a controller with a [state] ([finish]), a transaction runner (job 7:
 * remote link, [TransactionFunction], scheduler) and a user's mutation queue (store, user, indexes).
 */
class CoreTask(@JvmField val primary: Any?, @JvmField val function: Any?, @JvmField val queue: Any?) {
    @JvmField val state = TaskState()

    fun finish() {
        // CompletionListener sets this after its commit. Job 1 sets it unless the task was
        // cancelled.
        state.isFinished = true
    }

    /** The user's pending write batches, oldest first. */
    fun allBatches(): ArrayList<WriteBatchRecord> {
        val batches = ArrayList<WriteBatchRecord>()
        (primary as SqlStore).query("SELECT batch_id, path, contents FROM mutations WHERE uid = ? ORDER BY batch_id", (function as UserIdentity).uid)
            .forEachRow {
                // Rows arrive ordered by batch_id, so rows of one batch are adjacent. A new record
                // starts only when the id changes. For example, rows (1,a), (2,a), (2,b) give
                // batch 1 {a} and batch 2 {a, b}.
                if (batches.lastOrNull()?.batchId != it.getInt(0)) batches.add(WriteBatchRecord(it.getInt(0)))
                // Within a batch, a later write to the same path replaces the earlier one.
                batches.last().writes[it.getString(1)] = it.getString(2)
            }
        return batches
    }
}

class PendingTransaction(@JvmField val datastore: MutableMap<String, Any?>) {
    /**
     * Writes are staged here and reach datastore only on commit. Setting the same key again
     * overwrites the staged value.
     */
    private val writes = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        writes[key] = value
    }

    /**
     * Overwrites keys already present in datastore and clears nothing.
     */
    fun commit() = datastore.putAll(writes)
}

/** Once the caller's work completes, commits its transaction and finishes the runner. */
class CompletionListener(@JvmField val kind: Int, @JvmField val runner: CoreTask, @JvmField val transaction: PendingTransaction) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // Commits whether the task succeeded, failed or was cancelled.
        transaction.commit()
        // Finished only after the commit, so a runner seen as finished already has its writes in
        // the datastore.
        runner.finish()
    }
}
