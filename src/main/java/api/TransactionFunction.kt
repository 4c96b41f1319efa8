/*
 * Stages writes on the transaction and returns the task whose completion triggers the commit.
 */
package api

import com.google.android.gms.tasks.Task
import core.PendingTransaction

fun interface TransactionFunction {
    fun apply(transaction: PendingTransaction): Task<*>
}
