package com.belrazo.binder.ui.flow.transaction

import android.os.Bundle
import app.model.BinderMember
import app.model.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the transaction a details screen was opened on: its board id comes with the screen's
 * arguments ("binder_id"); previews (100, 101) load the template's board the same way.
 */
fun TransactionContract.PresenterImpl.loadTransaction(scope: CoroutineScope, previewType: Int, args: Bundle) {
    val binderId = args.getString("binder_id") ?: return
    scope.launch { loadTransaction(binderId) }
}

/** The board's members with these user ids; a user not in the board is invited by id. */
fun TransactionContract.PresenterImpl.resolveMembers(userIds: List<String>, binder: Room): List<BinderMember> =
    userIds.map { id ->
        binder.getMembers().firstOrNull { it.getUserId() == id } ?: BinderMember(binder.getBoardId(), id)
    }
