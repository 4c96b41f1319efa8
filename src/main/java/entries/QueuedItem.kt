/*
 * One action in a work queue, run in order when drained.
 */
package entries

class QueuedItem(@JvmField val action: Runnable)
