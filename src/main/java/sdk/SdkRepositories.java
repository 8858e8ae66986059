package sdk;

import java.util.List;

import app.core.AppContext;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/** The signed-in user's stores as the SDK reaches them. */
public final class SdkRepositories {
    private static final SdkRepositories INSTANCE = new SdkRepositories();
    private final BinderRepository binders = new BinderRepository();

    public static SdkRepositories getInstance() {
        return INSTANCE;
    }

    public BinderRepository getBinderRepository() {
        return binders;
    }

    /** The user's conversations. */
    public static class BinderRepository {
        public void queryBinder(String binderId, ResultCallback<UserBinder> callback) {
            AppContext.getInstance().getBinderManager().queryUserBinder(binderId, callback);
        }

        /** Archives (or brings back) the boards; the callback gets the ids that were changed. */
        public void setArchived(List<String> boardIds, boolean archived, ResultCallback<List<String>> callback) {
            ApiRequest req = new ApiRequest("ARCHIVE_BOARD");
            req.addParam("boards", boardIds);
            req.addParam("is_archive", archived);
            ClientFactory.getApiClient().sendRequest(req, (resp, reqId) -> {
                if (callback == null) return;
                if (resp.isSuccess()) callback.onCompleted(boardIds);
                else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            });
        }
    }
}
