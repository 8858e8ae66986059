package interactor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.model.BinderObject;
import com.belrazo.binder.model.entity.BaseObject;
import com.belrazo.meetsdk.ApiCallback;
import model.BinderComment;
import model.FeedActivity;
import sdk.SdkCallbacks;

/** A binder's chat through the core client: the binder's "feeds" collection and comment requests. */
public class ChatInteractorImpl implements ChatInteractor {

    private final ListWatch watch;
    private final Map<String, FeedActivity> feeds = new LinkedHashMap<>();
    private BinderObject binder;
    private Callback callback;
    private SdkCallbacks.FileEventListener listener;
    private ExternalFileOpener opener;

    public ChatInteractorImpl() {
        this(ClientFactory.getApiClient());
    }

    public ChatInteractorImpl(ApiClient client) {
        this.watch = new ListWatch(client, "feeds");
    }

    @Override
    public void init(BinderObject binder, Callback callback) {
        this.binder = binder;
        this.callback = callback;
        ApiResponse resp = watch.open(binder.getObjectId(), null, (added, updated, deleted) -> {
            List<FeedActivity> a = track(added), u = track(updated), d = track(deleted);
            for (String id : deleted) feeds.remove(id);
            Callback c = this.callback;
            if (c == null) return;
            if (!a.isEmpty()) c.onFeedsCreated(a);
            if (!u.isEmpty()) c.onFeedsUpdated(u);
            if (!d.isEmpty()) c.onFeedsDeleted(d);
        });
        if (resp.isSuccess()) track(watch.ids(resp));
    }

    @Override
    public void setListener(SdkCallbacks.FileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExternalFileHandler(ExternalFileOpener opener) {
        this.opener = opener;
    }

    @Override
    public FeedActivity findFeed(String feedId) {
        return feedId == null ? null : feeds.get(feedId);
    }

    @Override
    public void sendTextMessage(String text, String originalText, List<String> mentions, FeedActivity replyTo,
                                Object baseObject, String urlPreview, String extra,
                                ApiCallback<FeedActivity> callback) {
        ApiRequest req = comment("CREATE_COMMENT", text, originalText, mentions, replyTo, baseObject);
        req.addParam("url_preview", urlPreview);
        CoreRequests.send(req, new ApiCallback<ApiResponse>() {
            @Override
            public void onCompleted(ApiResponse result) {
                String id = result.getData() != null ? result.getData().getString("feed_id") : null;
                if (callback != null) callback.onCompleted(id != null ? track(id) : null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void sendVoiceComment(FeedActivity replyTo, String path, long duration, String name, Object baseObject,
                                 String extra, ApiCallback<Void> callback) {
        ApiRequest req = comment("CREATE_VOICE_COMMENT", null, null, null, replyTo, baseObject);
        req.addParam("path", path).addParam("duration", duration).addParam("name", name);
        CoreRequests.sendVoid(req, callback);
    }

    @Override
    public void updateComment(FeedActivity feed, String text, String originalText, List<String> mentions,
                              boolean notify, String urlPreview, String extra, String extra2,
                              ApiCallback<Void> callback) {
        ApiRequest req = comment("UPDATE_COMMENT", text, originalText, mentions, null, null);
        req.setItemId(feed.getId());
        req.addParam("notify", notify).addParam("url_preview", urlPreview);
        CoreRequests.sendVoid(req, callback);
    }

    @Override
    public void updateUrlPreview(FeedActivity feed, String urlPreview, String extra, ApiCallback<Void> callback) {
        ApiRequest req = CoreRequests.request("UPDATE_COMMENT", binder.getObjectId(), null);
        req.setItemId(feed.getId());
        req.addParam("url_preview", urlPreview);
        CoreRequests.sendVoid(req, callback);
    }

    @Override
    public void deleteComment(BinderComment comment, ApiCallback<Void> callback) {
        ApiRequest req = CoreRequests.request("DELETE_COMMENT", binder.getObjectId(), null);
        req.setItemId(comment.getId());
        CoreRequests.sendVoid(req, callback);
    }

    @Override
    public void cleanup() {
        watch.close();
        feeds.clear();
        callback = null;
        listener = null;
        opener = null;
    }

    private ApiRequest comment(String type, String text, String originalText, List<String> mentions,
                               FeedActivity replyTo, Object baseObject) {
        ApiRequest req = CoreRequests.request(type, binder.getObjectId(), null);
        req.addParam("text", text).addParam("original_text", originalText).addParam("mentions", mentions);
        if (replyTo != null) req.addParam("reply_to", replyTo.getId());
        if (baseObject instanceof BaseObject) req.addParam("object_id", ((BaseObject) baseObject).getId());
        return req;
    }

    private FeedActivity track(String id) {
        FeedActivity feed = feeds.get(id);
        if (feed == null) {
            feed = new FeedActivity(binder.getObjectId(), id);
            feeds.put(id, feed);
        }
        return feed;
    }

    private List<FeedActivity> track(List<String> ids) {
        List<FeedActivity> out = new ArrayList<>();
        for (String id : ids) out.add(track(id));
        return out;
    }
}
