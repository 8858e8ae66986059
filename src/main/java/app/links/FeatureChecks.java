package app.links;

import android.net.Uri;
import android.text.TextUtils;

import app.config.ColorRes2;
import app.config.DrawableRes;
import app.config.FeatureFlags;
import app.config.FeatureFlags2;
import app.config.ResourceIds;
import app.config.StringRes;
import app.core.AppContext;
import app.model.Account2;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import app.model.WorkflowRole;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import launch.LaunchParams;

/**
 * The checks screens make about a person before showing them: internal or external, reachable,
 * which contact details to show, and the placeholder art for people without a picture.
 */
public final class FeatureChecks {

    private FeatureChecks() {
    }

    /** A step assigned to a flow role (not yet a person) shows the role badge. */
    public static boolean shouldShowRoleIcon(User user) {
        return user instanceof WorkflowRole;
    }

    /** The badge shown on a flow role (a placeholder that someone fills later). */
    public static int getRoleBadgeResId() {
        return DrawableRes.k2_ic_role_badge;
    }

    /** A person outside the organisation (a client or guest), not a standard member. */
    /** How to reach user, as a list row's second line: the email, else the phone number. */
    public static String getContactLabel(User user) {
        if (user == null) return "";
        String email = user.getEmail();
        if (email != null && !email.isEmpty()) return email;
        String phone = user.getPhoneNumber();
        return phone != null ? phone : "";
    }

    /** A person outside the org reached through a linked email account (shown with an email icon). */
    public static boolean hasLinkedAccount(User user) {
        return isExternalUser(user) && user.getEmail() != null && !user.getEmail().isEmpty();
    }

    /** A member of the organisation gets the name badge; clients and guests don't. */
    public static boolean isUserEligible(User user) {
        return user != null && !isExternalUser(user);
    }

    /** An org team gets the name badge; a client group (type 20) doesn't. */
    public static boolean isTeamEligible(Team team) {
        return team != null && team.getType() != 20;
    }

    /** A contact row's second line. */
    public static String getUserStatusLabel(User user) {
        return getContactLabel(user);
    }

    /** A member's role as a list row's second line: a client (user type 100 or 120), the org's admin, or an org member. */
    public static String getRoleLabel(User user) {
        if (user == null) return "";
        if (user.isClientUser() || user.isServiceAccount()) return AppContext.getString(StringRes.role_client);
        return AppContext.getString(user.isOrgAdmin() ? StringRes.role_admin : StringRes.role_internal);
    }

    public static String getMemberLabel(User member) {
        return getContactLabel(member);
    }

    public static boolean isExternalUser(User user) {
        return user != null && !user.isStandardUser() && !user.isServiceAccount();
    }

    public static boolean isExternal(User user) {
        return isExternalUser(user);
    }

    public static boolean isInternalUser(User user) {
        return user != null && user.isStandardUser();
    }

    /** Whether user can be picked for something: an active, non-placeholder account. */
    public static boolean isAvailableFor(User user) {
        return user != null && !user.isDisabled() && !user.isPlaceholderId();
    }

    /** Whether user's email, phone and title stay hidden (restricted accounts). */
    public static boolean shouldHidePersonalInfo(User user) {
        return user == null || user.isRestrictedUser();
    }

    /** Restricted accounts may not edit their own profile. */
    public static boolean isEditBlocked(User user) {
        return user == null || user.isRestrictedUser();
    }

    public static boolean canShowUserDetails(User user) {
        return user != null && !user.isServiceAccount() && !shouldHidePersonalInfo(user);
    }

    /** Whether user signs in through the org's directory (LDAP), which keeps the password. */
    public static boolean isLdapAccount(User user) {
        return user != null && user.getBoolean("is_ldap_user");
    }

    public static boolean canShowServiceAccountDetails(User user) {
        return user != null && user.isServiceAccount();
    }

    /** Whether user can be reached by email or phone. */
    public static boolean isReachable(User user) {
        return user != null && !user.isDisabled()
                && (!TextUtils.isEmpty(getEmail(user)) || !TextUtils.isEmpty(getPhoneNumber(user)));
    }

    /** The email to show: the display email, else the account's, "" when none. */
    public static String getEmail(User user) {
        if (user == null) {
            return "";
        }
        String email = user.getDisplayEmail();
        if (TextUtils.isEmpty(email)) {
            email = user.getEmail();
        }
        return email == null ? "" : email;
    }

    /** The phone number to show: the display number, else the account's, "" when none. */
    public static String getPhoneNumber(User user) {
        if (user == null) {
            return "";
        }
        String phone = user.getDisplayPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            phone = user.getPhoneNumber();
        }
        return phone == null ? "" : phone;
    }

    public static String getPhone(User user) {
        return getPhoneNumber(user);
    }

    /** The line under a person's name in a list: job title, else email, else phone; empty when personal info is hidden. */
    public static String getStatusText(User user) {
        if (user == null || shouldHidePersonalInfo(user)) return "";
        for (String text : new String[]{getUserTitle(user), getEmail(user), getPhoneNumber(user)}) {
            if (text != null && !text.isEmpty()) return text;
        }
        return "";
    }

    public static String getAccountTitle(Account2 account) {
        return getUserTitle(account);
    }

    public static String getUserTitle(User user) {
        return user == null || user.getTitle() == null ? "" : user.getTitle();
    }

    public static boolean isDisplayIdVisible() {
        return FeatureFlags.getInstance().isEnabled(FeatureFlags2.ff_display_id);
    }

    public static boolean isCompanyEnabled() {
        return FeatureFlags.getInstance().isEnabled(FeatureFlags2.ff_company);
    }

    public static int getPlaceholderResId() {
        return ResourceIds.defaultAvatar;
    }

    public static int getPlaceholderAvatarRes() {
        return ResourceIds.defaultAvatar;
    }

    public static int getAltPlaceholderResId() {
        return ResourceIds.defaultTeamAvatar;
    }

    /** The colour resource of a placeholder's background. */
    public static int getPlaceholderColor() {
        return ColorRes2.label_normal;
    }

    /** External people carry a badge beside their name. */
    public static boolean isShowBadge(User user) {
        return isExternalUser(user);
    }

    public static boolean showUserBadge(User user) {
        return isShowBadge(user);
    }

    /** The line under a person's name: their title, else their email when it may be shown. */
    public static String getUserDetail(User user) {
        String title = shouldHidePersonalInfo(user) ? "" : getUserTitle(user);
        return !title.isEmpty() || !canShowUserDetails(user) ? title : getEmail(user);
    }

    /** Client teams (type 20) are outside the organisation, so they carry the badge too. */
    public static boolean showTeamBadge(Team team) {
        return team != null && team.getTeamType() == 20;
    }

    /** The colour resource of a workflow role's cover, as a placeholder's. */
    public static int getRoleCoverColor() {
        return getPlaceholderColor();
    }

    public static String getUserSubtitle(User user) {
        return subtitleFor(user);
    }

    public static String getSubtitle(User user) {
        return subtitleFor(user);
    }

    /** The line under a person's name: their title, else their email, else their phone. */
    public static String subtitleFor(User user) {
        String title = getUserTitle(user);
        if (TextUtils.isEmpty(title)) {
            title = getEmail(user);
        }
        return TextUtils.isEmpty(title) ? getPhoneNumber(user) : title;
    }

    /** The owner row is shown for group binders, not for one-to-one or relation chats. */
    public static boolean isOwnerVisible(UserBinder binder) {
        return binder != null && !binder.isRelation() && !binder.isSocial() && binder.isGroup();
    }

    /**
     * The attachments (their sequences, as a JSON array) the assignee has read, from a step's
     * custom data ({"read_attachments": {userId: [..]}}); "" when none.
     */
    public static String getReadAttachments(String customData, String assigneeId) {
        if (TextUtils.isEmpty(customData) || assigneeId == null) {
            return "";
        }
        try {
            JSONObject read = new JSONObject(customData).optJSONObject("read_attachments");
            JSONArray ids = read == null ? null : read.optJSONArray(assigneeId);
            return ids == null || ids.length() == 0 ? "" : ids.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** The step's custom data with the attachments the assignee read recorded under their user id. */
    public static String putReadAttachments(String customData, List<Long> ids, String assigneeId) {
        try {
            JSONObject data = TextUtils.isEmpty(customData) ? new JSONObject() : new JSONObject(customData);
            JSONObject read = data.optJSONObject("read_attachments");
            if (read == null) {
                read = new JSONObject();
                data.put("read_attachments", read);
            }
            JSONArray array = new JSONArray();
            if (ids != null) {
                for (Long id : ids) {
                    array.put(id);
                }
            }
            read.put(assigneeId == null ? "" : assigneeId, array);
            return data.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The link a "launch web app" step opens: the app's URL from the action's data ("launch_url"
     * or "url") with each ${name} placeholder filled from the launch parameters.
     */
    public static String resolveLaunchData(JSONObject customData, LaunchParams params) {
        if (customData == null) {
            return "";
        }
        String url = customData.optString("launch_url", customData.optString("url", ""));
        for (Map.Entry<String, String> e : params.asMap().entrySet()) {
            url = url.replace("${" + e.getKey() + "}", e.getValue() == null ? "" : Uri.encode(e.getValue()));
        }
        return url;
    }
}
