package app.meet

import app.api.ApiClient
import app.core.ClientFactory
import app.model.UserBinder
import app.protocol.ApiRequest
import java.util.UUID

/**
 * The workflow templates the signed-in user can start a workspace from: the user's board entries
 * that carry a workflow template name, read through the core client.
 */
class TemplateRepository(private val client: ApiClient? = null) {

    fun retrieveTemplates(callback: ResultCallback<List<UserBinder>>) {
        val c = client ?: ClientFactory.getApiClient()
        val req = ApiRequest("RETRIEVE_LIST")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(c.userId)
        req.addParam("property", "boards")
        req.addFilter("workflow_template_name")
        c.send(req) { resp, _ ->
            if (!resp.isSuccess) {
                callback.onError3(resp.errorCode, resp.errorMessage)
                return@send
            }
            val templates = ArrayList<UserBinder>()
            for (d in resp.data?.getList("boards").orEmpty()) {
                val binder = UserBinder()
                binder.setIdentifier(c.userId)
                binder.setId(d.getString("id"))
                templates.add(binder)
            }
            callback.onSuccess(templates)
        }
    }
}
