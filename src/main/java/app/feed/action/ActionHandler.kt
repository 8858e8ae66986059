/*
 * Describes a feed action's display labels and title resource, and lets a transaction be attached
 * through setTxn or the chaining withTxn.
 */
package app.feed.action

import app.model.Transaction

interface ActionHandler {

    val typeName: String

    val newLabel: String

    val editLabel: String

    val detailsLabel: String

    val addDetailsLabel: String

    val displayName: String

    val moduleTitleRes: Int

    /**
     * Calls setTxn and returns the same handler, so a transaction can be attached inside a call
     * chain.
     */
    fun withTxn(txn: Transaction?): ActionHandler {
        setTxn(txn)
        return this
    }

    fun setTxn(txn: Transaction?)
}
