package services

import app.docusign.DocuSignManager
import app.integration.api.DocuSignService
import app.user.ControllerRegistry
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope

/** The outside services a binder screen reaches (DocuSign), and the controllers kept per board. */
object ServiceRegistry {

    @JvmStatic
    fun getInstance(): ServiceRegistry = this

    /** A controller of an open conversation, e.g. its "ChatController". */
    fun getService(boardId: String?, kind: String): Any? =
        ControllerRegistry.getInstance().getController(boardId, kind)

    @JvmStatic
    val docuSign: DocuSign = DocuSign

    /** The user's DocuSign link: whether it is made, and making it from an OAuth sign-in. */
    object DocuSign {
        val isConnected: Boolean
            get() = DocuSignManager.isLinked()

        /** The link id the OAuth sign-in hands back with its result. */
        val redirectUrl: String
            get() = DocuSignManager.getAuthId()

        suspend fun fetchAuthState(): String = DocuSignManager.fetchOAuthState()

        fun authorize(scope: CoroutineScope, auth: AuthResult, onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) =
            DocuSignService.authenticate(scope, auth, onSuccess, onFailure)
    }
}
