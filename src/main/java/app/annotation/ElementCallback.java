package app.annotation;

import java.util.List;

import app.meet.ResultCallback;

/** What an annotation element asks of its page while it loads and changes: resources and updates. */
public interface ElementCallback {
    boolean shouldFetch(String resourceName);

    void onBeforeUpdate(String oldText, String newText, int action, List<String> oldIds, List<String> newIds, ResultCallback<Void> callback);

    void onAction(String targetId, int action, ResultCallback<Void> callback);

    void onResourceRequested(String targetId, String resourceName, ResultCallback<String> callback);

    void onAfterUpdate(String oldText, String newText, int action, List<String> oldIds, List<String> newIds, ResultCallback<Void> callback);
}
