package app.files;

import app.flow2.ChatSearchRequest;

/**
 * The people picked to be added to a conversation, in the form the invite request takes them
 * (by user id, email or team id). Built by FileIndexerFactory.
 */
public class FileIndexer extends ChatSearchRequest {
    /** Adds one person or team, by the id the service knows it by. */
    public void add(String userId, String email, String teamId) {
        if (teamId != null && !teamId.isEmpty()) {
            getTeamIds().add(teamId);
        } else if (userId != null && !userId.isEmpty()) {
            getUserIds().add(userId);
        } else if (email != null && !email.isEmpty()) {
            getEmails().add(email);
        }
    }
}
