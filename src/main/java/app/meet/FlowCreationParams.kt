package app.meet

import app.model.Item
import app.model.User

/**
 * What a new flow conversation is made from: the template board, its title and description, who
 * holds each role, the viewers invited, and the template's fields with their values.
 */
class FlowCreationParams(
    val binderId: String,
    val topic: String,
    val description: String,
    val roleMembers: Map<String, User>,
    val roleTeams: Map<String, Item>,
    val invitees: List<Item>,
    val welcomeMessage: String?,
    val isConversation: Boolean,
    val fields: List<WorkflowField>,
    val workflowKey: String,
    val destBinderId: String?,
    val dueDate: Long,
    val useTemplateCover: Boolean,
    val useTemplateBanner: Boolean,
    val isPrivate: Boolean
) {
    private var key: String? = null
    val templateKey: String? get() = key

    fun setTemplateKey(templateKey: String?) {
        key = templateKey
    }
}
