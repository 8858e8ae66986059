package com.belrazo.mepsdk.widget

import app.model.User

/** Shows a user's avatar in a cover view, with or without their status label. */
object AvatarHelper {
    @JvmStatic
    fun bindAvatar(view: MXCoverView, user: User?, showStatus: Boolean) = CoverViewHelper.bindAvatar(view, user, showStatus)
}
