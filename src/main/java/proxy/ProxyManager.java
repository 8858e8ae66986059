package proxy;

/** The HTTP proxy the app's web views sign in to, when the user set one (none by default). */
public final class ProxyManager {
    private static final ProxyManager INSTANCE = new ProxyManager();

    /** A proxy host and the credentials it asks for. */
    public static final class Config {
        public final String proxy;
        public final String name;
        public final String pass;

        public Config(String proxy, String name, String pass) {
            this.proxy = proxy;
            this.name = name;
            this.pass = pass;
        }
    }

    private volatile Config config;

    private ProxyManager() {
    }

    public static ProxyManager instance() {
        return INSTANCE;
    }

    /** The proxy in use, or null. */
    public Config config() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}
