package account;

import app.meet.SessionManager;
import app.model.BinderMember;
import java.util.Objects;

/**
 * The signed-in user and the organization the user belongs to, with the organization's
 * settings that screens check (welcome message, storage limit).
 */
public final class AccountStore {

    public static final class Organization {
        private final String orgId;
        private boolean welcomeEnabled;
        private long storageLimit;

        public Organization(String orgId) {
            this.orgId = orgId;
        }

        public String getOrgId() {
            return orgId;
        }

        public boolean isWelcomeEnabled() {
            return welcomeEnabled;
        }

        /** Storage allowed to the organization in bytes; 0 or less for no limit. */
        public long getStorageLimit() {
            return storageLimit;
        }
    }

    public static final class User {
        private final BinderMember member;
        private final Organization organization;

        User(BinderMember member, Organization organization) {
            this.member = member;
            this.organization = organization;
        }

        public BinderMember getMember() {
            return member;
        }

        public Organization getOrganization() {
            return organization;
        }
    }

    private static final AccountStore INSTANCE = new AccountStore();

    private User current;

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    /** The session's current user, with the organization kept for the user's org id. */
    public synchronized User getCurrentUser() {
        BinderMember member = SessionManager.getInstance().getCurrentUser();
        String orgId = member != null ? member.getOrgId() : null;
        if (current == null || current.member != member
                || !Objects.equals(current.organization.getOrgId(), orgId)) {
            Organization org = current != null && Objects.equals(current.organization.getOrgId(), orgId)
                    ? current.organization : new Organization(orgId);
            current = new User(member, org);
        }
        return current;
    }
}
