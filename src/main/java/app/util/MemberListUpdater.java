/*
 * Fills a MentionAdapter with binder members and bots for @-mention suggestions, and extracts the
 * user ids mentioned in typed text. reloadMembers indexes the adapter's current users by id before
 * clearing it, so a member already listed is re-added as the existing object. When at least one
 * member is new, it asks the profile manager for profiles and refreshes the list when they arrive.
 * Both reload methods turn off change notifications during bulk adds, sort case-insensitively by
 * name, and then notify once.
 */
package app.util;

import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Team;
import model.TeamMember;
import app.model.User;
import app.model.UserBinder;

import app.meet.ResultCallback;

import app.util.CollectionUtils;

import service.ServiceProvider;

import app.config.FeatureFlags;

import mention.MentionAdapter;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemberListUpdater {
    public static final String TAG = "q1";

    /**
     * Users sort by short name and BinderUsers by name, with the first matching type winning. Any
     * other object sorts as "", ahead of named entries.
     */
    private static final Comparator<Object> nameComparator = new Comparator<Object>() {
        private String nameOf(Object obj) {
            if ((obj instanceof User)) {
                return UserNameUtil.getShortName((User) obj);
            } else if ((obj instanceof BinderUser)){
                return ((BinderUser) obj).getName();
            }
            return "";
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
        }
    };

    public static void reloadMembers(MentionAdapter adapter, List<BinderMember> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }
        // An empty list returns before clearing, so the adapter keeps its previous entries.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        boolean any = false;
        // Must run before clear() below, or the index would be empty and every member would count
        // as new.
        Map<String, User> byId = indexById(adapter);
        // Stops each add from refreshing the list; the single notifyDataSetChanged below does it
        // once.
        adapter.setNotifyOnChange(false);
        adapter.clear();

        for (BinderMember member : members) {
            // Skips null entries, the current user and deleted members.
            if (member == null || member.isMyself() || member.isDeleted()) {
                continue;
            }

            if (member.isTeam()) {
                // any becomes true if at least one member was not already in the adapter.
                any |= upsertMember(adapter, byId, member);
            } else if (!member.isMyself()) {
                any |= upsertMember(adapter, byId, member);
            }
        }

        adapter.sort(nameComparator);
        adapter.notifyDataSetChanged();
        if (any) {
            // Profiles are fetched only when a member was new, so reloading an unchanged list
            // triggers no fetch.
            loadMemberDetails(adapter);
        }
    }

    public static void reloadBots(MentionAdapter adapter, List<BinderUser> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }
        if (bots == null || bots.isEmpty()) {
            return;
        }

        // Bots are appended without clearing, so existing entries stay.
        adapter.setNotifyOnChange(false);
        Iterator<BinderUser> it = bots.iterator();
        while (it.hasNext()) {
            BinderUser user = it.next();
            if (user == null) {
                // Null entries are removed from the caller's list itself through the iterator, so
                // the list must support removal.
                it.remove();
                continue;
            }
            adapter.add(user);
        }

        adapter.sort(nameComparator);
        adapter.notifyDataSetChanged();
    }

    private static boolean upsertMember(MentionAdapter adapter, Map<String, User> byId, User user) {
        // Reuses the adapter's existing object for an id it already held; returns true only for an
        // id not seen before.
        User found = byId.get(user.getId());
        if (found == null) {
            adapter.add(user);
            return true;
        } else {
            adapter.add(found);
            return false;
        }
    }

    /**
     * Returns user ids, not display names. A member is matched by "@" plus its short board name
     * appearing anywhere in keyword. A matched team adds every member of that team except the
     * current user, and a TeamMember is matched by "@" plus its plain name. An id can appear more
     * than once.
     */
    public static List<String> collectMentionedNames(String keyword, ArrayList data, UserBinder binder) {
        ArrayList<String> mentionedUserNames = new ArrayList<String>();
        if (data == null || data.isEmpty()) {
            return mentionedUserNames;
        }

        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof BinderMember) {
                User u = (User) o;
                if (keyword.contains("@" + UserNameUtil.getShortNameForBoard(u, binder))) {
                    BinderMember m = (BinderMember) o;
                    if (m.isTeam()) {
                        Team t = m.getTeam();
                        List<TeamMember> users = t != null ? t.getMembers() : null;
                        if (users != null) {
                            for (TeamMember uu : users) {
                                User user = (User) uu;
                                if (user != null && !user.isMyself()) {
                                    mentionedUserNames.add(user.getUserId());
                                }
                            }
                        }
                    } else {
                        mentionedUserNames.add(u.getUserId());
                    }
                }
            } else if (o instanceof TeamMember) {
                User u = (User) o;
                if (keyword.contains("@" + UserNameUtil.getPlainName(u))) {
                    mentionedUserNames.add(u.getUserId());
                }
            }
        }
        return mentionedUserNames;
    }

    private static Map<String, User> indexById(MentionAdapter adapter) {
        // Null items give an immutable empty map. Non-User items are skipped, and a later item
        // with the same id replaces an earlier one.
        Map<String, User> byId = Collections.emptyMap();
        List<?> list = adapter.getItems();
        if (list != null) {
            byId = new ArrayMap<>(list.size());
            for (Object o : list) {
                if (o instanceof User) {
                    User u = (User) o;
                    byId.put(u.getId(), u);
                }
            }
        }
        return byId;
    }

    public static void loadMemberDetails(MentionAdapter adapter) {
        // Does nothing unless lite profiles are enabled.
        if (!FeatureFlags.isLiteProfileEnabled()) {
            return;
        }
        // Profiles are requested for every User currently in the adapter. Success only refreshes
        // the list, and errors are dropped.
        ArrayList<User> users = new ArrayList<>(indexById(adapter).values());
        ServiceProvider.getInstance().getUserProfileManager().fetchProfiles(users, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // ignore me
            }
        });
    }
}
