package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderEntity;
import app.model.BinderMember;
import app.model.User;
import app.model.UserBinder;
import mention.MentionAdapter;

/**
 * The "@" mentions of a message: who can be mentioned (the adapter behind the input's
 * suggestions) and whom a typed text mentions.
 */
public final class MentionUtils {
    private MentionUtils() {
    }

    /** Adds the users among entities that the adapter doesn't list yet. */
    public static void addEntities(MentionAdapter<User> adapter, List<? extends BinderEntity> entities) {
        if (adapter == null || entities == null) {
            return;
        }
        for (BinderEntity entity : entities) {
            if (entity instanceof User) {
                addIfAbsent(adapter, (User) entity);
            }
        }
    }

    /** Adds the members the adapter doesn't list yet. */
    public static void addMembers(MentionAdapter<User> adapter, List<BinderMember> members) {
        if (adapter == null || members == null) {
            return;
        }
        for (BinderMember member : members) {
            addIfAbsent(adapter, member);
        }
    }

    private static void addIfAbsent(MentionAdapter<User> adapter, User user) {
        for (User listed : adapter.getItems()) {
            if (TextUtils.equals(listed.getUserId(), user.getUserId())) {
                return;
            }
        }
        adapter.add(user);
    }

    /** Lists every member again (no word typed after "@"). */
    public static void reset(MentionAdapter<User> adapter) {
        if (adapter != null) {
            adapter.filter("");
        }
    }

    /** The ids of the users whose "@name" (as the conversation shows it) the text contains. */
    public static List<String> getMentionedUsers(String text, List<User> users, UserBinder binder) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text) || users == null) {
            return ids;
        }
        for (User user : users) {
            String name = binder != null ? UserNameUtil.getShortNameForBoard(user, binder)
                    : UserNameUtil.getDisplayName(user);
            if (TextUtils.isEmpty(name)) {
                name = UserNameUtil.getDisplayName(user);
            }
            if (!TextUtils.isEmpty(name) && isMentioned(text, name, users, binder) && !ids.contains(user.getUserId())) {
                ids.add(user.getUserId());
            }
        }
        return ids;
    }

    private static String nameOf(User user, UserBinder binder) {
        String name = binder != null ? UserNameUtil.getShortNameForBoard(user, binder)
                : UserNameUtil.getDisplayName(user);
        return TextUtils.isEmpty(name) ? UserNameUtil.getDisplayName(user) : name;
    }

    /** True if "@name" occurs where no longer member name starting with it also occurs. */
    private static boolean isMentioned(String text, String name, List<User> users, UserBinder binder) {
        String tag = "@" + name;
        for (int i = text.indexOf(tag); i >= 0; i = text.indexOf(tag, i + 1)) {
            boolean longer = false;
            for (User other : users) {
                String otherName = nameOf(other, binder);
                if (otherName != null && otherName.length() > name.length()
                        && text.startsWith("@" + otherName, i)) {
                    longer = true;
                    break;
                }
            }
            if (!longer) {
                return true;
            }
        }
        return false;
    }
}
