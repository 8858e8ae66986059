/*
 * Orders transaction steps by ascending orderNumber; both arguments must be
 * Transaction.TransactionStep values or the cast throws.
 */
package app.conversation

import app.model.Transaction
import java.util.Comparator

internal class ItemComparator<T> : Comparator<Any> {
    override fun compare(s1: Any, s2: Any): Int {
        return compareValues(
            (s1 as Transaction.TransactionStep).orderNumber,
            (s2 as Transaction.TransactionStep).orderNumber
        )
    }
}
