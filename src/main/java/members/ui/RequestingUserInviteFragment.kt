package members.ui

import app.model.BinderMember

/**
 * The page that lets a person who asked to join in: the same access page as adding someone
 * (member type and the flow's roles to give), confirmed through the members view model.
 */
object RequestingUserInviteFragment {
    fun newInstance(user: BinderMember): ShareAccessFragment = ShareAccessFragment.newInstance(user)
}
