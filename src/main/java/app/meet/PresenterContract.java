package app.meet;

/** Reports what a user did (an action of a group, with its details) to the service. */
public interface PresenterContract {
    void postUserActivity(String accountId, String actionGroupId, String actionTypeId, String clientIp, String boardId,
                          String content, ResultCallback<Void> callback);

    void release();
}
