/*
 * Wraps a stream; job 12 opens it and schedules its health check.
 */
package listeners

class StreamCallback(@JvmField val stream: Any)
