/*
 * Screen-side callbacks the meet editing presenter drives: member and event lists, edit state,
 * upload and recording results, and meet changes.
 */
package app.jalvimex;

import app.action.FeedView;
import app.action.FlowView;
import app.model.Attachment2;
import app.model.BinderMember;
import app.model.SigneeInfo;
import app.model.User;

import java.util.List;

public interface MeetEditView extends FeedView, FlowView {
    void showMeetItems(List<User> members);

    /**
     * The boolean is either the board's editable flag or the presenter's `canEditMeet` result,
     * depending on the load path.
     */
    void showMeetsAndEditState(List<Attachment2> events, boolean isOwner);

    void resetMeetView();

    void showDownloadUrl(String downloadUrl);

    void showMeetError(int errorCode, String errorMessage);

    void showUploading();

    void onFilesUploaded();

    void showRecordings(List<SigneeInfo> recordings);

    void onMeetChanged();

    void showMeetInfo(BinderMember owner);

    void showRecordingError();

    void setMeetJoinable(boolean canJoinMeet);
}
