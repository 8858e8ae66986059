package app.user;

import app.meet.SessionManager;

/** The server the signed-in session talks to. */
public interface ServerHost {
    String getHost();

    default String getDomain() {
        return getHost();
    }

    static ServerHost getInstance() {
        return get();
    }

    static ServerHost get() {
        return () -> {
            String url = SessionManager.getInstance().getServerUrl();
            String host = url == null ? "" : url.substring(url.contains("://") ? url.indexOf("://") + 3 : 0);
            int slash = host.indexOf('/');
            return slash >= 0 ? host.substring(0, slash) : host;
        };
    }
}
