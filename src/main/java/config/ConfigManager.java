package config;

/** The app's configuration as the meet screens read it: the org's meeting settings. */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public OrgConfigProvider.MeetConfig getMeetConfig() {
        return OrgConfigProvider.getInstance().getMeetConfig();
    }
}
