/*
 * One write batch: its id and its path-to-contents writes in insertion order.
 */
package model

class WriteBatchRecord(@JvmField val batchId: Int) {
    @JvmField val writes = LinkedHashMap<String, String?>()

    fun keys() = writes.keys
}
