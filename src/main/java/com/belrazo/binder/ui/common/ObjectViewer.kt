package com.belrazo.binder.ui.common

import android.app.Activity
import android.os.Bundle
import app.model.BinderFile
import app.model.Flow
import app.model.Room
import app.model.Transaction

/**
 * Opens what an action points at: one of its files on its pages, or another action of the board
 * on its details screen. The template variant opens it from the template's temporary board.
 */
object ObjectViewer {

    @JvmStatic
    fun open(
        activity: Activity?, binder: Room?, owner: Transaction?, target: Any?, extras: Bundle?,
        showComments: Boolean, showActions: Boolean, readOnly: Boolean, external: Boolean, fromAction: Boolean
    ) {
        activity ?: return
        val args = Bundle(extras ?: Bundle())
        args.putBoolean("show_comments", showComments)
        args.putBoolean("show_actions", showActions)
        args.putBoolean("read_only", readOnly)
        args.putBoolean("external", external)
        args.putBoolean("from_action", fromAction)
        when (target) {
            is BinderFile -> BinderNavigator.openBinderFile(activity, binder ?: Room(target.getObjectId()), target, false)
            is Transaction -> BinderNavigator.openFlow(activity, Flow(target.getObjectId(), target.getId()), args)
            else -> owner?.let { BinderNavigator.openFlow(activity, Flow(it.getObjectId(), it.getId()), args) }
        }
    }

    @JvmStatic
    fun openInTemplate(
        activity: Activity?, templateBinder: Room?, templateTransaction: Transaction?, target: Any?, extras: Bundle?,
        showComments: Boolean, showActions: Boolean, readOnly: Boolean, external: Boolean, fromAction: Boolean,
        editable: Boolean
    ) {
        val args = Bundle(extras ?: Bundle())
        args.putBoolean("editable", editable)
        open(activity, templateBinder, templateTransaction, target, args, showComments, showActions, readOnly, external, fromAction)
    }
}
