package repository

import app.core.ChannelManager
import app.model.UserBinder

/** The signed-in user's data stores. */
class RepositoryProvider private constructor() {
    private val binders = BinderRepository()

    fun getBinderRepository(): BinderRepository = binders

    /** The user's binders. */
    class BinderRepository {
        /** The user's entry of that binder, or null when the user is not in it. */
        fun findById(binderId: String): UserBinder? = ChannelManager().getBinderById(binderId)
    }

    companion object {
        private val INSTANCE = RepositoryProvider()

        @JvmStatic
        fun getInstance(): RepositoryProvider = INSTANCE
    }
}
