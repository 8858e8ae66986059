package core

import app.core.AppContext
import app.group.GroupManager
import app.meet.PresenceManager

/**
 * The core services as the member screens reach them: presence, the org's security settings and
 * the org itself, all taken from the signed-in session's [AppContext].
 */
class CoreManager private constructor() {

    /** The org's security settings. */
    class SecurityManager {
        /** The org keeps its conversations' content encrypted. */
        fun isEncryptionEnabled(): Boolean = GroupManager.getInstance().groupObject.isEncryptionEnabled()
    }

    fun getPresenceManager(): PresenceManager = AppContext.getInstance().getPresenceManager()

    fun getSecurityManager(): SecurityManager = SecurityManager()

    fun getGroupManager(): GroupManager = GroupManager.getInstance()

    companion object {
        private val INSTANCE = CoreManager()

        @JvmStatic
        fun getInstance(): CoreManager = INSTANCE
    }
}
