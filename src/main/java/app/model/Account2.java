package app.model;

public class Account2 extends User {

    public Account2() {
    }

    public Account2(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The account's user id. */
    /** The org whose sample workspaces this app version offers. */
    public String getOrgIdForVersion(String version) {
        return getString("tour_org_id_" + version);
    }

    public String getAccountId() {
        return getBinderId();
    }

    public boolean isStandardUser() {
        return getInt("user_type") == 0;
    }

    public String getBio() {
        return getString("bio");
    }

    public String getCompany() {
        return getString("company");
    }

    public String getContactPhone() {
        return getString("contact_phone");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getExtra() {
        return getString("extra");
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getJobTitle() {
        return getString("job_title");
    }

    public String getLastName() {
        return getString("last_name");
    }

    public long getLastSeenTime() {
        return getLong("last_seen_time");
    }

    public String getName() {
        return getString("name");
    }

    public String getOooBackupUserId() {
        return getString("ooo_backup_user_id");
    }

    public long getOooEndTime() {
        return getLong("ooo_end_time");
    }

    public String getOooScheduleInfo() {
        return getString("ooo_schedule_info");
    }

    public long getOooStartTime() {
        return getLong("ooo_start_time");
    }

    public String getPhone() {
        return getString("phone");
    }

    public String getPhoneNumber() {
        return getString("phone_number");
    }

    public String getProfileEmail() {
        return getString("profile_email");
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    public String getSummary() {
        return getString("summary");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getUnverifiedEmail() {
        return getString("unverified_email");
    }

    public String getUnverifiedPhoneNumber() {
        return getString("unverified_phone_number");
    }

    public String getUserId() {
        return getString("user_id");
    }

    public boolean hasPassword() {
        return getBoolean("has_password");
    }

    public boolean isBot() {
        return getBoolean("is_bot");
    }

    public boolean isClientAccount() {
        return getBoolean("is_client_account");
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isInternalUser() {
        return getBoolean("is_internal_user");
    }

    /** A restricted account sees only its own relations, not the org's other members. */
    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }
}
