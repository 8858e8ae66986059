package util

import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.model.Room
import app.model.ShareLink

object TokenUtil {
    /** Creates a member-only view token of the binder; the callback gets its token string. */
    @JvmStatic
    fun generateViewToken(binderId: String?, callback: ResultCallback<String?>) {
        val room = Room().apply { setBinderId(binderId) }
        BinderInteractor(room).createViewToken2(false, true, object : ResultCallback<ShareLink> {
            override fun onSuccess(link: ShareLink?) = callback.onSuccess(link?.token)
            override fun onError3(errorCode: Int, message: String?) = callback.onError(errorCode, message)
        })
    }
}
