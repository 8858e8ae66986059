/*
 * Holds optional data for one flow step; the binder id and view token default to empty strings,
 * every other field to null.
 */
package app.flow2

import app.model.Document2
import app.model.Task
import app.model.Transaction

data class FlowStepTemplate(
	val newBinderId: String? = "",
	val newViewToken: String? = "",
	val newTransaction : Transaction? = null,
	val newSignatureFile: Document2? = null,
	val newTodo : Task? = null,
	val customData: String? = null,
	val actionSubtype: String? = null
)
