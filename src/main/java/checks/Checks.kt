/*
 * Throws IllegalStateException with message when the condition is false.
 */
package checks

object Checks {
    fun verify(message: String, condition: Boolean) = check(condition) { message }
}
