package text

/**
 * truncate returns labels of 127 characters or fewer unchanged.
 */
object TraceLabels {
    /** Cuts [label] to the 127 characters a trace section takes. */
    fun truncate(label: String) = label.take(127)
}
