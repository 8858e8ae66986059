package manager

import app.group.GroupManager
import app.meet.BinderService
import app.meet.GroupApi

/** The process-wide managers the view models are built with. */
class ManagerProvider private constructor() {
    val groupManager = GroupManager()
    val profileInteractor: GroupApi by lazy { BinderService.getInstance().groupApi }

    companion object {
        private val INSTANCE = ManagerProvider()

        @JvmStatic
        fun getInstance(): ManagerProvider = INSTANCE
    }
}
