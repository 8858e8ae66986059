package app.workflow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrazo.binder.ui.action.BaseActionViewModel
import org.json.JSONObject

/**
 * An integration action set up before it is sent: the data center and workflow type it runs with
 * and the client credentials it signs in with, kept in the action's custom data. Progress codes:
 * 1 saving, 2 saved, 3 no data center, 31 credentials missing, 32 unknown workflow type.
 */
abstract class ActionViewModel : BaseActionViewModel() {
    private val progressState = MutableLiveData<Int?>()

    fun getProgressState(): LiveData<Int?> = progressState

    private fun settings(): JSONObject =
        runCatching { JSONObject(actionData.customData ?: "{}") }.getOrDefault(JSONObject())

    fun getDataCenter(): String = settings().optString("data_center")

    fun getWorkflowType(): String = settings().optString("workflow_type", "1")

    fun setWorkflowType(workflowType: String) {
        actionData.customData = settings().put("workflow_type", workflowType).toString()
    }

    fun hasSavedCredentials(): Boolean = settings().optString("client_id").isNotEmpty()

    /** A credential left as the saved mask (all '*') keeps the saved value. */
    fun updateSettings(dataCenter: String, workflowType: String, clientId: String, clientSecret: String) {
        progressState.value = 1
        val saved = settings()
        val id = if (clientId.isNotEmpty() && clientId.all { it == '*' }) saved.optString("client_id") else clientId
        val secret = if (clientSecret.isNotEmpty() && clientSecret.all { it == '*' }) saved.optString("client_secret") else clientSecret
        progressState.value = when {
            dataCenter.isEmpty() -> 3
            id.isEmpty() || secret.isEmpty() -> 31
            workflowType !in WORKFLOW_TYPES -> 32
            else -> {
                actionData.customData = saved.put("data_center", dataCenter).put("workflow_type", workflowType)
                    .put("client_id", id).put("client_secret", secret).toString()
                2
            }
        }
    }

    /** Forgets the last progress, so a new setup page does not act on it again. */
    fun clearState() {
        progressState.value = null
    }

    fun prepareForPreview() = prepareAction()

    companion object {
        private val WORKFLOW_TYPES = setOf("1", "2", "3", "32")
    }
}
