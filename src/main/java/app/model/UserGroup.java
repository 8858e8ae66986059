package app.model;

import app.api.ApiClient;

/**
 * The org an account belongs to on its portal. Its org config (portal domain, org id, and whether
 * the org is a freemium one) is what the session-timeout dialog reads.
 */
public class UserGroup extends Group2 {
    public UserGroup(ApiClient apiClient, String groupId) {
        super(apiClient, groupId);
    }

    public OrgConfig getOrgConfig() {
        return newSession();
    }
}
