package sdkconfig;

import app.core.OrgSettings;
import app.meet.SessionManager;

/** The signed-in org's switches as the meet editor reads them (org options, user policy). */
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public OrgConfig getOrgConfig() {
        return new OrgConfig(SessionManager.getInstance().getOrgConfig());
    }

    public OrgConfig getUserConfig() {
        return getOrgConfig();
    }

    public static class OrgConfig {
        private final OrgSettings org;

        OrgConfig(OrgSettings org) {
            this.org = org;
        }

        /** Mute on entry and waiting room may be set per meet. */
        public boolean isMeetOptionsEnabled() {
            return org != null && org.isEnabled("meet_options_enabled");
        }

        public OrgConfig getPolicy() {
            return this;
        }

        /** Every meet is for the org's members only. */
        public boolean isInternalOnlyEnforced() {
            return org != null && org.isEnabled("meet_internal_only_enforced");
        }

        /** Every meet's guests wait for the host's approval. */
        public boolean isApprovalEnforced() {
            return org != null && org.isEnabled("meet_approval_enforced");
        }
    }
}
