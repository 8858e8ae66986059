package config;

import app.meet.SessionManager;
import app.meet.StoredValue;

/**
 * The org's settings a screen enforces: the meeting features (recording, video) and the org's
 * meeting policies (join restriction, password), as the session's org tags hold them.
 */
public final class OrgConfigProvider {
    private static final OrgConfigProvider INSTANCE = new OrgConfigProvider();

    private OrgConfigProvider() {
    }

    public static OrgConfigProvider getInstance() {
        return INSTANCE;
    }

    public MeetConfig getMeetConfig() {
        return new MeetConfig();
    }

    public Organization getOrganization() {
        return new Organization();
    }

    public static final class MeetConfig {
        public boolean isRecordingEnabled() {
            return MeetFeatures.isRecordingEnabled();
        }

        public boolean isVideoEnabled() {
            return MeetFeatures.isVideoEnabled();
        }

        /** A meet's details may be edited without a live connection to the server. */
        public boolean isEditAllowed() {
            return MeetFeatures.isOfflineEditEnabled();
        }
    }

    public static final class Organization {
        public Settings getSettings() {
            return new Settings();
        }
    }

    public static final class Settings {
        private static boolean tag(String name) {
            StoredValue tag = SessionManager.getInstance().getTag(name);
            String value = tag == null ? null : tag.getValue();
            return "true".equals(value) || "1".equals(value);
        }

        /** Only invited people may join the org's meetings. */
        public boolean isJoinRestrictionEnforced() {
            return tag("Meet_Enforce_Join_Restriction");
        }

        /** The org's meetings must have a password. */
        public boolean isPasswordEnforced() {
            return tag("Meet_Enforce_Password");
        }
    }
}
