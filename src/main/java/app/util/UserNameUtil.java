/*
 * Builds the names and initials shown for users, members, accounts, session participants and feed
 * actors. Each name method tries a chain of fields and returns the first one that is not empty.
 * Methods that take a Room or UserBinder show a standard user in an ACD or SR room by first name
 * only; otherwise they defer to the plain method. Guests are shown by a localized guest label
 * unless the current session's settings localize name order, which requires a current session.
 * Initials come from first letters checked against shared static patterns, and CJK names are kept
 * whole.
 */
package app.util;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.common.NameJoiner;

import app.config.StringRes;

import app.core.AppContext;

import app.model.Account2;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.User;
import app.model.UserBinder;

import app.meet.SessionManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserNameUtil {
    private final static String logTag = "l2";
    /**
     * These match a single ASCII digit, a run of CJK Unified Ideographs (U+4E00 to U+9FA5), and an
     * ASCII capital. Accented capitals such as "É" therefore do not match upperCasePattern.
     */
    private final static Pattern digitPattern = Pattern.compile("[0-9]");
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");


    public static String getDisplayName(User user) {
        if (user == null) {
            return "";
        }

        if (user.isGuestAccount() && !UserNameUtil.isNameOrderLocalized()) {
            return AppContext.getString(StringRes.guest);
        }

        // A team member is named by its team name even when that name is empty.
        if (user instanceof BinderMember) {
            BinderMember bm = (BinderMember) user;
            if (bm.isTeam()) {
                return bm.getTeamName();
            }
        }

        // The fallback order is first name, last name, display name, email, and finally the
        // localized "user" word in lower case.
        String displayName = user.getFirstName();
        if (StringUtils.isEmpty(displayName)) {
            displayName = user.getLastName();
        }
        if (StringUtils.isEmpty(displayName)) {
            displayName = user.getDisplayName();
        }
        if (StringUtils.isEmpty(displayName)) {
            displayName = user.getEmail();
        }
        if (StringUtils.isEmpty(displayName)) {
            displayName = AppContext.getString(StringRes.user).toLowerCase();
        }

        return displayName;
    }

    public static String getDisplayNameForUser(User user, Room room) {
        if (user == null) {
            return "";
        }

        // in ACD/SR rooms a standard user is shown by first name only
        if (room != null && (room.isAcd() || room.isSr()) && user.isStandardUser()) {
            return user.getFirstName();
        }

        return getDisplayName(user);
    }

    /** The signed-in person's account, named by first name, else last name, else email. */
    public static String getAccountShortName(Account2 account) {
        return getShortName(account);
    }

    public static String getShortName(Account2 account) {
        if (account == null) {
            return "";
        }
        String name = account.getFirstName();
        if (StringUtils.isEmpty(name)) {
            name = account.getLastName();
        }
        if (StringUtils.isEmpty(name)) {
            name = account.getEmail();
        }
        return name == null ? "" : name;
    }

    public static String getShortName(User user) {
        if (user == null)
            return "";

        if (!UserNameUtil.isNameOrderLocalized() && user.isGuestAccount()) {
            return AppContext.getString(StringRes.guest);
        }

        // Unlike getDisplayName, the display name is tried first here, then first name, last name,
        // email, and "user".
        String fullName = user.getDisplayName();
        if (StringUtils.isEmpty(fullName)) {
            fullName = user.getFirstName();
        }
        if (StringUtils.isEmpty(fullName)) {
            fullName = user.getLastName();
        }
        if (StringUtils.isEmpty(fullName)) {
            fullName = user.getEmail();
        }
        if (fullName == null || TextUtils.isEmpty(fullName)) {
            fullName = AppContext.getString(StringRes.user).toLowerCase();
        }

        return fullName;
    }

    public static String shortName(User user) {
        return getShortName(user);
    }

    /** A user's full name in a conversation; in ACD/SR rooms a standard user by first name only. */
    public static String getDisplayNameFor(User user, Room room) {
        // Gives the same results as getDisplayNameForUser; a null user reaches getDisplayName and
        // returns "".
        if (user != null && room != null && (room.isSr() || room.isAcd()) && user.isStandardUser()) {
            return user.getFirstName();
        }
        return getDisplayName(user);
    }

    public static String getShortNameForUser(User user, Room room) {
        if (user == null) {
            return "";
        }

        // in ACD/SR rooms a standard user is shown by first name only
        if (room != null && (room.isSr() || room.isAcd()) && user.isStandardUser()) {
            return user.getFirstName();
        }

        return getShortName(user);
    }

    public static String getShortNameForBoard(User user, UserBinder board) {
        if (user == null) {
            return "";
        }

        // in ACD/SR boards a standard user is shown by first name only
        if (board != null && (board.isAcd() || board.isSr()) && user.isStandardUser()) {
            return user.getFirstName();
        }

        return getShortName(user);
    }

    /**
     * Return the full name of actor fetching from Feed
     */
    /** A person's full name as a co-browse or roster list shows it; "" for null. */
    public static String getActorFullName(User user) {
        return user == null ? "" : getDisplayName(user);
    }

    /**
     * Despite its name, this returns the actor's short name (display name first) outside ACD/SR
     * rooms. A missing feed or actor is logged and gives "".
     */
    public static String getActorFullName(Feed feed) {
        if (feed == null) {
            Log.w(logTag, "getActorFullNameFromFeed: no feed object!");
            return "";
        }

        Room room = feed.getMeetingSettings();
        User actor = feed.getActor2();
        if (actor != null) {
            if (room != null && (room.isSr() || room.isAcd()) && actor.isStandardUser()) {
                return actor.getFirstName();
            }

            return UserNameUtil.getShortName(actor);
        } else {
            Log.w(logTag, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
            return "";
        }
    }

    public static String getMemberDisplayName(BinderMember member) {
        if (member == null)
            return "";

        if (member.isGuestAccount() && !UserNameUtil.isNameOrderLocalized()) {
            return AppContext.getString(StringRes.guest);
        }

        String userName = "";
        // Teams and groups use the team name. Anyone else uses the display name, then email, then
        // "" — never the "user" fallback.
        if (member.isTeam() || member.isGroup()) {
            userName = member.getTeamName();
        } else {
            userName = member.getDisplayName();
            if (StringUtils.isEmpty(userName)) {
                userName = member.getEmail();
            }

            if (StringUtils.isEmpty(userName)) {
                return "";
            }
        }
        return userName;
    }

    public static String getMemberDisplayNameForUser(BinderMember member, Room room) {
        if (member == null) {
            return "";
        }

        // in ACD/SR rooms a standard user is shown by first name only
        if (room != null && (room.isSr() || room.isAcd()) && member.isStandardUser()) {
            return member.getFirstName();
        }

        return getMemberDisplayName(member);
    }

    public static String plainName(User user) {
        return getPlainName(user);
    }

    /**
     * A BinderMember goes through getMemberDisplayName, so team and guest rules apply. Any other
     * user gives display name, then email, then "".
     */
    public static String getPlainName(User user) {
        if (user == null) {
            return "";
        }

        if (user instanceof BinderMember) {
            return getMemberDisplayName((BinderMember) user);
        }

        String fullName = user.getDisplayName();
        if (StringUtils.isEmpty(fullName)) {
            fullName = user.getEmail();
        }
        if (StringUtils.isEmpty(fullName)) {
            fullName = "";
        }
        return fullName;
    }

    public static String getFeedCreatorName(Feed feed) {
        if (feed == null || feed.getFirstEffectedUser() == null) {
            return "";
        }

        return UserNameUtil.getPreferredName(feed.getFirstEffectedUser());

    }

    /**
     * Get the initials
     */
    public static String getInitials(User user) {
        // The user must be non-null. If the first letter of a used name, once upper-cased, is not
        // an ASCII capital (a digit, CJK or accented letter), the whole result is "". For example,
        // "ann" and "lee" give "AL", and "ann" and "3rd" give "".
        StringBuilder initials = new StringBuilder();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        // Special case for empty first name and last name, use display name
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = user.getDisplayName();
        }

        if (!TextUtils.isEmpty(firstName)) {
            String str = firstName.substring(0, 1).toUpperCase();
            Matcher m = upperCasePattern.matcher(str);
            if (m.find()) {
                initials.append(str);
            } else {
                return "";
            }
        }

        if (!TextUtils.isEmpty(lastName)) {
            String str = lastName.substring(0, 1).toUpperCase();
            Matcher m = upperCasePattern.matcher(str);
            if (m.find()) {
                initials.append(str);
            } else {
                return "";
            }
        }
        return initials.toString();
    }

    public static String getFirstAvailableName(SessionParticipant sessionContact) {
        if (sessionContact == null) {
            return "";
        }

        String displayName = sessionContact.getFirstName();
        if (StringUtils.isEmpty(displayName)) {
            displayName = sessionContact.getLastName();
        }

        if (StringUtils.isEmpty(displayName)) {
            displayName = sessionContact.getDisplayName();
        }

        if (StringUtils.isEmpty(displayName)) {
            displayName = "";
        }

        return displayName;
    }

    /**
     * Returns only the first name; the user must be non-null.
     */
    public static String getFullName(User user) {
        return user.getFirstName();
    }

    /**
     * Combine first name and last name to full name based on Locale
     *
     * @param firstName first name
     * @param lastName  last name
     * @return full name
     */
    public static String formatFullName(String firstName, String lastName) {
        // convert first name/last name to full name

        NameJoiner mutil = new NameJoiner(null, null, null, null, Locale.getDefault());
        // The locale is read from the device default on each call. First and last name sit in the
        // second and fourth positions of the parts.
        NameJoiner.NameParts cv = new NameJoiner.NameParts(null, firstName, null, lastName, null);
        mutil.prepare(cv);
        String fullName = mutil.formatName(cv, true, false);
        return fullName;
    }

    public static String getInitialsFromContact(SessionParticipant contact) {
        if (contact == null)
            return "#";

        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            String email = contact.getEmail();
            return buildInitials(email, null);
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    public static String getInitialsFromItem(User item) {
        if (item == null)
            return "#";

        String firstName = item.getFirstName();
        String lastName = item.getLastName();
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            String displayName = item.getDisplayName();
            if (!StringUtils.isEmpty(displayName)) {
                return buildInitials(displayName, null);
            } else {
                String email = item.getEmail();
                return buildInitials(email, null);
            }
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /**
     * Each name contributes its first letter, upper-cased: "john" and "smith" give "JS". A digit
     * or any other character is also added as it is. A CJK first letter keeps the whole first
     * name, but only when there is no last name. A CJK last letter clears what was built and keeps
     * the whole last name, so it always replaces the first-name part.
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            String str = firstName.substring(0, 1).toUpperCase();
            Matcher m = upperCasePattern.matcher(str);

            if (m.find()) {
                sb.append(str);
            } else {
                m = chinesePattern.matcher(str);
                if (m.find()) {
                    if (StringUtils.isEmpty(lastName)) {
                        sb.append(firstName);
                    }
                } else {
                    m = digitPattern.matcher(str);
                    if (m.find()) {
                        sb.append(str);
                    } else {
                        sb.append(str);
                    }
                }

            }
        }

        if (!StringUtils.isEmpty(lastName)) {
            String str = lastName.substring(0, 1).toUpperCase();
            Matcher m = upperCasePattern.matcher(str);
            if (m.find()) {
                sb.append(str);
            } else {
                m = chinesePattern.matcher(str);
                if (m.find()) {
                    sb = new StringBuilder();
                    sb.append(lastName);
                } else {
                    m = digitPattern.matcher(str);
                    if (m.find()) {
                        sb.append(str);
                    } else {
                        sb.append(str);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * A team gives its team name. Anyone else gets the short name, which tries the display name
     * first.
     */
    public static String getPreferredName(BinderMember bm) {
        if (bm == null)
            return "";

        if (bm.isTeam()) {
            return bm.getTeamName();
        }

        return UserNameUtil.getShortName(bm);
    }

    public static String getPreferredNameForUser(BinderMember bm, Room room) {
        if (bm == null) {
            return "";
        }

        // in ACD/SR rooms a standard user is shown by first name only
        if (room != null && (room.isSr() || room.isAcd()) && bm.isStandardUser()) {
            return bm.getFirstName();
        }

        return getPreferredName(bm);
    }

    /**
     * Commas become spaces before splitting, so "Smith, John" gives "Smith". A one-word name is
     * returned untrimmed, and null or empty gives "".
     */
    public static String getFirstName(String name) {
        if (!TextUtils.isEmpty(name)) {
            String[] parts = name.replace(",", " ").split(" ");
            if (parts.length > 1) {
                String firstName = parts[0].trim();
                return firstName;
            }
            return name;
        }

        return "";
    }

    public static String parseLastName(String name) {
        return getLastName(name);
    }

    /**
     * Everything after the first word and one separator is returned, trimmed. "Smith, John"
     * becomes "Smith  John", and the substring after index 6 trims to "John". A single word gives
     * "".
     */
    public static String getLastName(String name) {
        if (!TextUtils.isEmpty(name)) {
            name = name.replace(",", " ");
            String[] parts = name.split(" ");

            if (parts.length > 1) {
                String firstName = parts[0];
                return name.substring(firstName.length() + 1).trim();
            }
        }
        return "";
    }

    /**
     * Needs a current session; it reads that session's user settings.
     */
    private static boolean isNameOrderLocalized() {
        return SessionManager.getInstance().getCurrentSession().getUserSettings().isNameOrderLocalized();
    }


    /** The name of a step's assignee: a role placeholder by its role, a person by name. */
    public static String getAssigneeName(User assignee) {
        if (assignee == null) {
            return "";
        }
        if (assignee.isRole()) {
            // A role id loses its first two characters and its last one. For example, an id of six
            // characters yields those at indexes 2 to 4. An id shorter than two characters makes
            // substring throw.
            String id = assignee.getUserId();
            return id.substring(2, Math.max(2, id.length() - 1));
        }
        return getDisplayName(assignee);
    }
}
