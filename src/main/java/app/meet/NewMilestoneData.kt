/*
 * Title, optional description and float order position for a new milestone.
 */
package app.meet

data class NewMilestoneData(val title: String, val description: String?, val orderNum: Float)
