package app.actions

import app.model.Item

/**
 * Every field defaults, so a row such as the guide row can be built from its type alone.
 */
data class ActionEntity(
    val binderId: String? = null,
    val feedSequence: Long? = 0,
    val type: String? = null,
    val entity: Item? = null,
    val createdTime: Long = 0

) {

    var label: String? = null

    var summary: String? = null

    var selected: Boolean? = false

    /** The action's own item (a to-do, a transaction ...). */
    fun getItem(): Item? = entity
}
