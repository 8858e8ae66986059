package user;

import app.core.OrgManager;
import app.meet.SessionManager;
import app.model.BinderEntity;
import app.model.BinderMember;
import app.model.Item;
import registry.ControllerCache;

/** The signed-in user's session, for the screens that reach it through this name. */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private String defaultBanner;

    public SessionManager getSession() {
        return SessionManager.getInstance();
    }

    /** The signed-in user. */
    public BinderMember getUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    /** The signed-in user's org. */
    public OrgManager getMyOrg() {
        return new OrgManager();
    }

    /** Local path of the org's default workspace banner once downloaded, else "". */
    public String getDefaultBanner() {
        return defaultBanner == null ? "" : defaultBanner;
    }

    /** Fetches the org's default banner to a local file, kept for getDefaultBanner. */
    public void downloadDefaultBanner(BinderEntity.DownloadCallback callback) {
        new Item(getSession().getOrgId()).download("default_banner", new BinderEntity.DownloadCallback() {
            @Override
            public void onSuccess(String id, String path) {
                defaultBanner = path;
                callback.onSuccess(id, path);
            }

            @Override
            public void onFailed(String id, int code, String message) {
                callback.onFailed(id, code, message);
            }
        });
    }

    /** The controller of this kind ("ChatController" ...) kept for the conversation, or null. */
    public Object getController(String binderId, String kind) {
        return ControllerCache.getInstance().get(binderId, kind);
    }
}
