/*
 * Asynchronous mention operations on UserRelation values, with replies through ResultCallback.
 * setHandler supplies the ApiClient and a MentionListener, and clear takes no arguments.
 */
package app.meet;

import app.model.UserRelation;
import app.api.ApiClient;

import java.util.Map;

public interface MentionApi {
    void setHandler(ApiClient apiClient, MentionListener param);

    void sendMention(String token, String userId, String linkUrl, String groupId, String name,
                     String binderId, boolean flag, ResultCallback<Void> resultCallback);

    void fetchMentionKey(UserRelation mention, String binderId, boolean token,
                           ResultCallback<String> callback);

    void deleteMention(String name, String cmd, String viewId, String userId, String feedId,
                     String ids, String displayName,
                     String chatId, boolean groupHint,
                     ResultCallback<UserRelation> callback);

    /**
     * The payload pairs a UserRelation with a String in one Map.Entry.
     */
    void fetchMentionEntry(String binderId, ResultCallback<Map.Entry<UserRelation, String>> callback);

    void updateMention(UserRelation mentions, boolean groupHint, ResultCallback<String> callback);

    void createMention(String chat, String ids, String binderId,
                       String email, String token, String vcard,
                       String desc, ResultCallback<UserRelation> callback);

    void clear();

    /**
     * Declares no callbacks, so implementing it requires nothing.
     */
    interface MentionListener {

    }
}
