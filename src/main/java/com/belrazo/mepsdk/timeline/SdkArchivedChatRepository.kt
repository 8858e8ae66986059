/*
 * Singleton archived-chat source that delegates listing and listener registration to the archived
 * binder collection from AppContext, looking it up again on every call.
 */
package com.belrazo.mepsdk.timeline

import app.core.AppContext
import app.core.BinderCollectionListener
import app.model.UserBinder

object SdkArchivedChatRepository : ArchivedChatRepository() {

    override fun currentBinders(): Collection<UserBinder> = AppContext.getInstance().getArchivedBinders().getBinders()

    override fun registerListener(listener: BinderCollectionListener<UserBinder>) {
        AppContext.getInstance().getArchivedBinders().addListener(listener)
    }

    override fun unregisterListener(listener: BinderCollectionListener<UserBinder>) {
        AppContext.getInstance().getArchivedBinders().removeListener(listener)
    }
}
