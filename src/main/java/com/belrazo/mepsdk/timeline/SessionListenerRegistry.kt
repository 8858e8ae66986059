/*
 * Implements the archived chat repository's listener registry by passing each add and remove call
 * for user binder collection listeners to the binder manager of the shared application context.
 */
package com.belrazo.mepsdk.timeline

import app.core.AppContext
import app.core.BinderCollectionListener
import app.model.UserBinder

object SessionListenerRegistry : ArchivedChatRepository.ListenerRegistry() {
    override fun addListener(listener: BinderCollectionListener<UserBinder>) {
        AppContext.getInstance().getBinderManager().addListener(listener)
    }

    override fun removeListener(listener: BinderCollectionListener<UserBinder>) {
        AppContext.getInstance().getBinderManager().removeListener(listener)
    }
}
