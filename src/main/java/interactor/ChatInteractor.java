package interactor;

import java.util.List;

import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.BinderObject;
import com.belrazo.meetsdk.ApiCallback;
import data.ExternalFileRequest;
import model.BinderComment;
import model.FeedActivity;
import sdk.SdkCallbacks;

/** The chat of a binder: sends, edits and deletes comments and reports feed changes. */
public interface ChatInteractor {

    interface Callback {
        void onFeedsCreated(List<FeedActivity> list);

        void onFeedsUpdated(List<FeedActivity> list);

        void onFeedsDeleted(List<FeedActivity> list);

        void onTypingUpdated();

        void onMemberTyping(BinderMember member, long time);
    }

    /** Opens a file a chat message points at outside the app. */
    interface ExternalFileOpener {
        void open(ExternalFileRequest request, ResultCallback callback);
    }

    void init(BinderObject binder, Callback callback);

    void setListener(SdkCallbacks.FileEventListener listener);

    void setExternalFileHandler(ExternalFileOpener opener);

    FeedActivity findFeed(String feedId);

    void sendTextMessage(String text, String originalText, List<String> mentions, FeedActivity replyTo,
                         Object baseObject, String urlPreview, String extra, ApiCallback<FeedActivity> callback);

    void sendVoiceComment(FeedActivity replyTo, String path, long duration, String name, Object baseObject,
                          String extra, ApiCallback<Void> callback);

    void updateComment(FeedActivity feed, String text, String originalText, List<String> mentions, boolean notify,
                       String urlPreview, String extra, String extra2, ApiCallback<Void> callback);

    void updateUrlPreview(FeedActivity feed, String urlPreview, String extra, ApiCallback<Void> callback);

    void deleteComment(BinderComment comment, ApiCallback<Void> callback);

    void cleanup();
}
