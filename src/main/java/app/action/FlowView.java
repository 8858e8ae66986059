package app.action;

import java.util.List;

import app.model.BinderFile;
import app.model.BinderFlow;
import app.model.BinderMember;
import model.BinderTag;
import model.FeedActivity;

/** The screen a FlowPresenter drives: one flow, its activities, the binder's members and uploads. */
public interface FlowView {
    void showProgress();

    void hideProgress();

    void showError(int errorCode, String message);

    void close();

    void onFlowLoaded(BinderFlow flow);

    void onFlowUpdated();

    void refreshFlow();

    void onBaseObjectUpdated(Object baseObject);

    void onBinderUpdated();

    void onBinderSettingsLoaded();

    void onBinderThumbnailUpdated();

    void onWorkflowUpdated();

    void onCanWriteChanged(boolean canWrite);

    void setMembers(List<BinderMember> members);

    void onMembersCreated(List<BinderMember> members);

    void setTags(List<BinderTag> tags);

    void setActivities(List<FeedActivity> activities);

    void addActivities(List<FeedActivity> activities);

    void updateActivities(List<FeedActivity> activities);

    void removeActivities(List<FeedActivity> activities);

    void onMessageSent(List<String> mentions, List<BinderMember> members);

    void onPinChanged(boolean pinned);

    void onUploadFinished();

    void showLargeFileWarning();

    void onWhiteboardCreated(BinderFile file);

    void showInviteFailed();
}
