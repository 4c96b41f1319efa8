package functions

import local.LocalStorage
import local.LruCollector
import java.util.function.Supplier

/** Kind 6: collects [first]'s garbage with the collector [second]. */
class BoundSupplier(@JvmField val kind: Int, @JvmField val first: Any, @JvmField val second: Any) : Supplier<Any> {
    /**
     * Returns the number of documents the collector deleted.
     */
    override fun get(): Any = (second as LruCollector).collect(first as LocalStorage)
}
