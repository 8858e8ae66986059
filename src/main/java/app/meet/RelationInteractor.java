package app.meet;

import java.util.Map;

import app.api.ApiClient;
import app.model.UserRelation;

/**
 * Relation (contact invitation) requests to the server; RelationInteractorImpl sends them.
 */
public interface RelationInteractor {

    void clear();

    void setHandler(ApiClient apiClient, RelationInteractorListener listener);

    void fetchMentionKey(UserRelation relation, String welcomeMessage, boolean sendReminder, ResultCallback<String> callback);

    void fetchMentionEntry(String relationToken, ResultCallback<Map.Entry<UserRelation, String>> callback);

    void sendMention(String displayName, String firstName, String lastName, String email, String phoneNumber,
                     String thirdPartyId, boolean silence, ResultCallback<Void> callback);

    void deleteMention(String name, String firstName, String lastName, String displayId, String email, String uniqueId,
                       String phoneNumber, String welcome, boolean silence, ResultCallback<UserRelation> callback);

    void createMention(String name, String firstName, String lastName, String email, String uniqueId,
                       String phoneNumber, String welcome, ResultCallback<UserRelation> callback);

    void updateMention(UserRelation relation, boolean sendReminder, ResultCallback<String> callback);

    interface RelationInteractorListener {
    }
}
