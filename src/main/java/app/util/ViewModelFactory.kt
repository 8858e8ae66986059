/*
 * Supplies the app's ViewModels through one process-wide ViewModelProvider factory. create matches
 * the requested class against a fixed list and builds the ViewModel by hand. It wires in
 * singletons such as SessionManager, ManagerProvider and LiveMeetManager, plus freshly made
 * interactors and stores. The factory itself is a lazily created singleton: getInstance and
 * getInstance3 take the Application from AppContext and go through getOrCreate.
 */
package app.util

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.meet.LiveMeetingViewModel
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.profile.ConversationMembersViewModel
import app.accountdelete.AccountViewModel
import app.core.AppContext
import app.meet.BinderInteractor
import app.meet.LoginApi
import app.meet.SessionManager
import app.join.JoinViewModel
import app.links.JalviMexViewModel
import app.links.SsoViewModel2
import manager.ManagerProvider
import app.mention.MentionsViewModel
import app.store.SsoDataStore
import app.meet.BinderService

/**
 * The constructor is private, so instances come only from getOrCreate. The Application it holds is
 * passed on to the ViewModels that take one.
 */
class ViewModelFactory private constructor(
    private val application: Application
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(JalviMexViewModel::class.java) -> {
                JalviMexViewModel(application, SessionManager.getInstance(), ManagerProvider.getInstance().profileInteractor)
            }
            modelClass.isAssignableFrom(LiveMeetingViewModel::class.java) -> {
                LiveMeetingViewModel(BinderInteractor())
            }
            modelClass.isAssignableFrom(JoinViewModel::class.java) -> {
                JoinViewModel(
                    BinderInteractor(),
                    ManagerProvider.getInstance().groupManager,
                    LiveMeetManager.getInst(),
                    BinderService.getInstance().makeUserBindersInteractor(),
                    SessionManager.getInstance(),
                )
            }
            modelClass.isAssignableFrom(SsoViewModel2::class.java) -> {
                SsoViewModel2(
                    application,
                    BinderService.getInstance().makeLoginInteractor(),
                    SsoDataStore(application)
                )
            }
            modelClass.isAssignableFrom(AccountViewModel::class.java) -> {
                AccountViewModel(
                    LoginApi(),
                    SessionManager.getInstance(),
                    ManagerProvider.getInstance().groupManager,
                    AccountManager.getInstance(),
                    LiveMeetManager.getInst(),
                )
            }
            modelClass.isAssignableFrom(ConversationMembersViewModel::class.java) -> {
                ConversationMembersViewModel()
            }

            modelClass.isAssignableFrom(MentionsViewModel::class.java) -> {
                MentionsViewModel()
            }
            else -> {
                // Classes outside the list fail at once with a RuntimeException naming the class.
                throw RuntimeException("unknown class ${modelClass.name}")
            }
        } as T
    }

    companion object {
        /**
         * Volatile lets a thread that reads INSTANCE outside the lock see a fully constructed
         * factory.
         */
        @Volatile
        private var INSTANCE: ViewModelFactory? = null

        @JvmStatic
        fun getInstance(): ViewModelFactory = getInstance3()

        @JvmStatic
        fun getInstance3(): ViewModelFactory {
            return getOrCreate(AppContext.getInstance().application)
        }

        @JvmStatic
        fun getOrCreate(application: Application) : ViewModelFactory {
            val factory = INSTANCE
            return factory ?: synchronized(ViewModelFactory::class.java) {
                INSTANCE ?: ViewModelFactory(application).also { INSTANCE = it }
            }
        }
    }
}
