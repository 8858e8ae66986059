/*
 * Inputs for creating a workflow step: type, name, float order, assignees, and optional action
 * item, outgoing JSON and parallel flag. The token, temp binder and custom data strings default to
 * empty rather than null.
 */
package app.meet

import app.model.Item
import app.model.User
import org.json.JSONObject

data class NewWorkflowStepData(val type: Int, val subType: String? = null, val name: String, val orderNum: Float,
                               val assignees: List<User>, var tempBinderId: String?="", var viewToken: String?="",
                               var actionObj: Item? = null, var customData:String?="",
                               val parallelWithPrevStep: Boolean?=null, var outgoings: JSONObject? = null)
