/*
 * Keeps the local document store in one SQLite database. Queries bind their arguments as strings
 * and read rows through cursors that are closed after use. Backfiller adds missing index rows, and
 * LruCollector trims the oldest documents. The overlay builder draws on mutationQueue,
 * overlayCache and indexStore: it reads mutation batches, writes overlay rows and adds index rows.
 * FlagSetter spots the BUILD_OVERLAYS marker, which gates that build.
 */
package local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import auth.UserIdentity
import core.CoreTask
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Supplier

/** The local store over [db]; creates its tables when they are missing. */
class SqlStore(@JvmField val db: SQLiteDatabase) {
    @JvmField val remoteDocumentCache = RemoteDocumentCache()

    init {
        // The columns carry no types, which SQLite allows, and IF NOT EXISTS makes opening an
        // existing database leave its tables and rows alone.
        for (table in listOf(
            "data_migrations (migration_name)", "mutation_queues (uid)", "mutations (uid, batch_id, path, contents)",
            "remote_documents (path, contents)", "document_overlays (uid, path, contents)", "index_entries (path)",
        )) db.execSQL("CREATE TABLE IF NOT EXISTS $table")
    }

    /**
     * rawQuery binds only strings, so each argument becomes its toString and null stays null.
     */
    fun query(sql: String, vararg args: Any?) = Query(sql, args.map { it?.toString() }.toTypedArray())

    fun execute(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    /**
     * setTransactionSuccessful is reached only if work returns. If work throws, endTransaction
     * rolls everything back and the exception propagates.
     */
    fun <T> runTransaction(label: String, work: Supplier<T>): T {
        db.beginTransaction()
        try {
            return work.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each accept inserts a new row, and nothing replaces an earlier row for the same uid and
     * path.
     */
    fun overlayCache(user: UserIdentity) = BiConsumer<String, String?> { path, contents ->
        execute("INSERT INTO document_overlays (uid, path, contents) VALUES (?, ?, ?)", user.uid, path, contents)
    }

    fun indexStore(user: UserIdentity) = Consumer<String> { execute("INSERT INTO index_entries (path) VALUES (?)", it) }

    /**
     * CoreTask.allBatches reads the first slot as this store and the second as the user.
     */
    fun mutationQueue(user: UserIdentity, indexes: Any?) = CoreTask(this, user, indexes)

    inner class Query(private val sql: String, private val args: Array<String?>) {
        fun openCursor(): Cursor = db.rawQuery(sql, args)

        // use closes the cursor even when consumer throws.
        fun forEachRow(consumer: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) consumer.accept(it) }
    }

    inner class RemoteDocumentCache {
        /**
         * Each key maps to the contents of the first matching row, or to null: with only a stored,
         * keys a and z give a to its contents and z to null.
         */
        fun getAll(keys: Collection<Any?>): Map<Any?, String?> = keys.associateWith { key ->
            query("SELECT contents FROM remote_documents WHERE path = ?", key).openCursor()
                .use { if (it.moveToNext()) it.getString(0) else null }
        }
    }
}

/** Sets flags[0] when a row's first column is the BUILD_OVERLAYS migration. */
class FlagSetter(@JvmField val flags: Array<Boolean>, @JvmField val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        // The one-element array lets the caller read the flag after the cursor loop. A null column
        // compares unequal and leaves it unset.
        if (row.getString(0) == "BUILD_OVERLAYS") flags[0] = true
    }
}

class LocalStorage(@JvmField val persistence: SqlStore)

class Backfiller(@JvmField val persistence: SqlStore) {
    /** Adds an index entry for each stored document that has none; returns how many. */
    fun backfill(): Int {
        // The paths are gathered first, so the inserts run after forEachRow has closed its cursor.
        val paths = ArrayList<String>()
        // With documents a, b and c, and only a indexed, b and c are selected and inserted, and 2
        // is returned.
        persistence.query("SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)")
            .forEachRow { paths.add(it.getString(0)) }
        for (path in paths) persistence.execute("INSERT INTO index_entries (path) VALUES (?)", path)
        return paths.size
    }

    companion object {
        /**
         * One minute.
         */
        const val intervalMs = 60_000L
    }
}

class LruCollector(@JvmField val maxDocuments: Int) {
    /** Deletes the oldest stored documents beyond [maxDocuments]; returns how many. */
    fun collect(storage: LocalStorage): Int {
        val store = storage.persistence
        // The count query always yields exactly one row, so a single moveToNext suffices.
        val count = store.query("SELECT COUNT(*) FROM remote_documents").openCursor().use { it.moveToNext(); it.getInt(0) }
        // With 3 documents and maxDocuments 1, excess is 2 and the two lowest rowids are deleted;
        // at or under the limit, excess is 0 and LIMIT 0 deletes nothing.
        val excess = maxOf(0, count - maxDocuments)
        store.execute("DELETE FROM remote_documents WHERE rowid IN (SELECT rowid FROM remote_documents ORDER BY rowid LIMIT ?)", excess)
        return excess
    }

    companion object {
        /**
         * Five minutes.
         */
        const val collectionDelayMs = 300_000L
    }
}
