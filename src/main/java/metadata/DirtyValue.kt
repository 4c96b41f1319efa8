/*
 * A string with a dirty mark, written once under identifier by kind 99.
 */
package metadata

import java.util.concurrent.atomic.AtomicMarkableReference

class DirtyValue(@JvmField val identifier: String, @JvmField val store: Any) {
    @JvmField val reference = AtomicMarkableReference<String?>(null, false)
}
