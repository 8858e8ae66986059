package app.group

import app.core.AppContext
import app.core.ClientFactory
import app.model.Group2

/** The signed-in user's organization: its settings and tags, read as a Group2. */
class GroupManager {
    val groupObject: Group2
        get() {
            val client = ClientFactory.getApiClient()
            return Group2(client.getStringProperty(client.userId, "", "org_id"))
        }

    fun getGroup(): Group2 = groupObject

    /** The org hides the vendor's "powered by" logo. */
    fun isLogoHidden(): Boolean = groupObject.isVendorLogoHidden

    companion object {
        @JvmStatic
        fun getInstance(): GroupManager = AppContext.getInstance().groupManager
    }
}
