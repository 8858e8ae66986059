/*
 * Chooses where a user's avatar comes from and offers that one choice in three forms: a download
 * reported through a callback, a path string, and a Uri. A deleted user gets nothing. A user with
 * an uploaded picture gets it in the requested size code (1 normal, 2 small, 4 large, any other
 * read as normal). Anyone else falls back to a picture of their lowercased initials. Group member
 * avatars are built separately, as a server URL that carries an access token.
 */
package app.util;

import android.net.Uri;

import app.core.AppContext;
import app.model.BinderUpdate;
import app.model.Item;
import app.model.User;
import app.text.StringUtil;

import java.io.File;
import java.util.Locale;

public final class AvatarUtil {

    public static void loadAvatar(User user, Item.DownloadCallback cb) {
        loadAvatarForType(user, cb, 1);
    }

    public static void loadSmallAvatar(User user, Item.DownloadCallback cb) {
        loadAvatarForType(user, cb, 2);
    }


    // type: 1 normal, 2 small, 4 large
    private static void loadAvatarForType(User user, Item.DownloadCallback cb, int type) {
        // Failure is reported with an empty key and code -1. A null callback is tolerated here,
        // but in the download branches it is passed on to User unchanged.
        if (user.isDeleted()) {
            // Avatar is not available for deleted users
            if (cb != null) {
                cb.onFailed("", -1, "deleted user has no avatar");
            }
        } else if (hasCustomAvatar(user)) {
            switch (type) {
                case 2:
                    user.downloadSmallAvatar(cb);
                    break;
                case 1:
                    user.downloadAvatar(cb);
                    break;
                case 4:
                    user.downloadLargeAvatar(cb);
                    break;
                default:
                    user.downloadAvatar(cb);
            }
        } else if (hasInitials(user)) {
            // Initials come into play only when there is no uploaded picture. The download is
            // keyed by the same lowercased initials that getAvatarKey and buildInitialsUri use.
            user.downloadInitialsAvatar(getNameKey(user), cb);
        } else {
            if (cb != null) {
                cb.onFailed("", -1, "user has no avatar");
            }
        }
    }

    public static Uri buildMemberAvatarUri(BinderUpdate member, String accessToken) {
        // The %d fields need integral sequence numbers, and Locale.ROOT keeps the digits ASCII.
        // For example, base B, id g1, member sequence 5, avatar sequence 3 and token T give
        // B/group/g1/member/5/3?t=T.
        if (member.hasAvatar()) {
            String urlPattern = "%s/group/%s/member/%d/%d?t=%s";
            String url = String.format(Locale.ROOT, urlPattern, AppContext.getCore().getSettings().getServer().getBaseUrl(), member.getId(), member.getMemberSequence(), member.getAvatarSequence(), accessToken);
            return Uri.parse(url);
        }
        return null;
    }

    private static String getAvatarKey(User user, int type) {
        // Mirrors loadAvatarForType without a callback. Where the loader would report failure,
        // this returns the empty string, both for deleted users and for users with no initials.
        if (user.isDeleted()) {
            return "";
        }

        if (hasCustomAvatar(user)) {
            switch (type) {
                case 2:
                    return user.getSmallAvatarPath();
                case 1:
                    return user.getAvatarPath();
                case 4:
                    return user.getLargeAvatarPath();
                default:
                    return user.getAvatarPath();
            }
        } else {
            return getInitialsKey(user);
        }
    }

    private static String getInitialsKey(User user) {
        String name = getNameKey(user);
        return StringUtil.isBlank(name) ? "" : user.getInitialsAvatarPath(name);
    }

    public static Uri buildInitialsUri(User user) {
        String key = getNameKey(user);
        if (StringUtil.isBlank(key)) {
            return null;
        }

        // With the key "jd" this is the base URL followed by /web/assets/initials/jd.png.
        return Uri.parse(AppContext.getCore().getSettings().getServer().getBaseUrl() + "/web/assets/initials/" + key + ".png");
    }

    public static String getAvatarPath(User user) {
        return getAvatarKey(user, 1);
    }

    public static String getAvatarPathMedium(User user) {
        // Type 2 is the small size, so this returns the path that loadSmallAvatar fetches.
        return getAvatarKey(user, 2);
    }

    public static String getAvatarPathLarge(User user) {
        return getAvatarKey(user, 4);
    }

    private static String getNameKey(User user) {
        // The root locale keeps lowercasing independent of the device language, so the same
        // initials always give the same key.
        return UserNameUtil.getInitials(user).toLowerCase(Locale.ROOT);
    }

    private static boolean hasInitials(User user) {
        final String name = getNameKey(user);
        return !StringUtil.isBlank(name);
    }

    private static boolean hasCustomAvatar(User user) {
        return user.hasAvatar();
    }

    /**
     * Where the avatar of a user without an uploaded picture comes from: the initials picture the
     * core client fetches (a local file); null when the user has no initials or none comes.
     */
    public static Uri getAvatarUri(User user) {
        String key = getNameKey(user);
        if (StringUtil.isBlank(key)) {
            return null;
        }
        String path = user.getDefaultAvatarContent(key);
        // A blank path from the core means there is no file, so null is returned rather than a Uri
        // to an empty path.
        return StringUtil.isBlank(path) ? null : Uri.fromFile(new File(path));
    }
}
