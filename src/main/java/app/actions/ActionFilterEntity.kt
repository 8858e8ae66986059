/*
 * Holds one filter option's title, checked state, checkbox style and type code.
 */
package app.actions

data class ActionFilterEntity(
    val title: String? = null,
    var isChecked: Boolean = false,
    val isCheckBox: Boolean = false,
    val type: Int
)
