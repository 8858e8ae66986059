package app.user;

import app.meet.SessionManager;

/** The server the signed-in session talks to. */
public interface AutoCompleteBanner {
    String getHost();

    default String getDomain() {
        return getHost();
    }

    static AutoCompleteBanner getInstance() {
        return get();
    }

    static AutoCompleteBanner get() {
        return () -> {
            String url = SessionManager.getInstance().getServerUrl();
            String host = url == null ? "" : url.substring(url.contains("://") ? url.indexOf("://") + 3 : 0);
            int slash = host.indexOf('/');
            return slash >= 0 ? host.substring(0, slash) : host;
        };
    }
}
