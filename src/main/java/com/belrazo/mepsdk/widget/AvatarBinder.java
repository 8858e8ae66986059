package com.belrazo.mepsdk.widget;

import java.util.ArrayList;
import java.util.List;

import app.model.User;

/** Puts people's avatars on a cover view: one person, a role not yet given to anyone, or a group. */
public final class AvatarBinder {
    private AvatarBinder() {
    }

    /** A role placeholder: the plain role picture, no person. */
    public static void showRoleAvatar(MXCoverView view) {
        CoverViewHelper.loadColorCover(view, new int[]{0xFF9E9E9E});
    }

    public static void showUserAvatar(MXCoverView view, User user, boolean showStatus) {
        if (user == null) {
            showRoleAvatar(view);
            return;
        }
        CoverViewHelper.bindAvatar(view, user, showStatus);
    }

    /** Up to three of the people, stacked. */
    public static void showAvatars(MXCoverView view, List<? extends User> users) {
        CoverViewHelper.loadThreeItems(view, new ArrayList<User>(users));
    }
}
