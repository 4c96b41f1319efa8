package app.workers

import local.Backfiller
import navigation.LinkHandler
import java.util.function.Supplier

/** Runs or supplies the work that [index] picks: 13 opens a link, 15 backfills the index. */
class IndexedAction(@JvmField val target: Any, @JvmField val index: Int) : Runnable, Supplier<Any?> {
    /**
     * Used for index 13. A target that is not a LinkHandler throws ClassCastException.
     */
    override fun run() = (target as LinkHandler).handle()

    /**
     * Used for index 15. It returns the number of paths newly indexed.
     */
    override fun get(): Any? = (target as Backfiller).backfill()
}
