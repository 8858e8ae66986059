/*
 * Drives the service request screen. attachView loads the account's channels, drops hidden ones
 * and, when enabled contacts exist, restricted ones, and hands the rest to the view. On submit, a
 * channel that has a binder name first has its binder read so that workflow field values can be
 * built; then the request is sent. If the request returns a binder and files are pending, the
 * presenter registers as sync listener and fetches that binder. onStateChanged then sets up the
 * content service and uploads each file under a unique name. pendingUploads counts down to zero,
 * which finishes the view.
 */
package app.chat;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.util.Log;

import app.model.Contact;
import app.model.UserRelation;
import app.model.Room;
import app.model.UserBinder;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Attachment;
import app.model.Workflow;

import app.flow2.FileSource;

import app.meet.BinderReader;
import app.meet.ContentService;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.SrChannelLoader;
import app.meet.BinderInteractor;
import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.RemoteApi;

import app.meet.BinderService;

import app.util.ItemUtils;
import app.util.UserCapUtil;

import app.permission.PermissionChecker;
import app.permission.PermissionCallback;

import app.core.AppContext;

import app.access.AccessLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceRequestPresenter implements FileListContract.Presenter, RemoteApi.SyncListener, PermissionChecker {

    private FileListContract.View2 view;

    private ChatService subFileManager;
    /**
     * Number of uploads still outstanding. uploadAttachments sets it to the batch size, each
     * finished, failed or skipped item lowers it by one, and the view is finished when it reaches
     * zero.
     */
    private int pendingUploads = 0;
    private ContentService uploadManager;
    private UserBinder srBinder;
    private SrChannelLoader dataManager;
    private RemoteApi srBinderHelper;

    /**
     * The same list object the fragment passed in, kept until the request binder is ready so that
     * onStateChanged can upload from it.
     */
    private List<FileSource> pendingItems;

    /**
     * Checks the file type of each identifier first and reports a rejected batch as error code
     * 2050. A batch over the cloud storage limit returns silently. When any file is local, the
     * view's onSelectorShown hook is called before uploading starts.
     */
    private void uploadAttachments(Attachment action, List<FileSource> files) {
        List<String> paths = new ArrayList<>();
        for (FileSource source: files) {
            paths.add(source.getIdentifier());
        }
        if (!UserCapUtil.areFileTypesAllowed(paths)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.checkCloudStorageLimit(files)) {
            return;
        }

        if (FileUtils.hasLocalFiles(files)) {
            if (view != null) {
                view.onSelectorShown();
            }
        }

        // The counter is set before any upload starts, so each completion can lower it. For
        // example, three files give 3, and the third completion brings it to 0 and finishes the
        // view.
        pendingUploads = files.size();
        for (FileSource source : files) {
            uploadItem(action, source, null);
        }
    }


    private void createServiceRequest(Contact channel, String title, String details,
                                      List<FileSource> files, String field, String binderName, Map<String, String> fieldValues) {
        Log.d("SRCreatePresenter", "createServiceRequest: ");
        this.pendingItems = files;
        // The request carries the channel id and the optional binder name and field values; the
        // two boolean flags are passed through unchanged.
        BinderService.getInstance().getChatService().sendServiceRequest(title, details,
                channel.getChannelId(), false, true, field, binderName, fieldValues,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        // A null binder or an empty file list finishes the view right away.
                        // Otherwise the binder is stored for onStateChanged, and uploading
                        // continues once the sync listener is called.
                        if (binder == null || pendingItems == null || pendingItems.size() == 0) {
                            // nothing to upload, just finish
                            if (view != null) {
                                view.onFinished();
                            }
                            return;
                        } else {
                            srBinder = binder;
                            srBinderHelper.addListener(ServiceRequestPresenter.this);
                            srBinderHelper.fetchItemDetails(binder, null);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String error) {
                        // A failure shows the error, then finishes the view.
                        if (view != null) {
                            view.showError(errorCode, error);
                            view.onFinished();
                        }
                    }
                });
    }


    /**
     * Produces a file name that is unique among the files listed for the action, using
     * ItemUtils.makeUniqueNameFrom. Every outcome goes through callback.onSuccess: with no file
     * manager or on a listing error the name is null, and uploadItem treats that as a skipped
     * item.
     */
    private void subscribeSubFiles3(Attachment action, String name, final ResultCallback<String> callback) {
        if (subFileManager == null) {
            callback.onSuccess(null);
            return;
        }

        subFileManager.listItems(action, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> files) {
                String newName = ItemUtils.makeUniqueNameFrom(name, files);
                callback.onSuccess(newName);
            }

            @Override
            public void onError3(int errorCode, String error) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, error);
                callback.onSuccess(null);
            }
        });
    }

    private static final String TAG = "SRCreatePresenter";

    @Override
    public void onStateChanged(boolean connected) {
        // Runs as a sync callback after createServiceRequest registered this presenter, and
        // depends on srBinder being set there. It registers a Room with the binder's board id with
        // the content service, attaches the chat content provider, and creates the file manager
        // that uploadItem uses for name lookups.
        uploadManager = BinderService.getInstance().getContentService();
        Room room = new Room();
        room.setBoardId(srBinder.getBoardId());
        uploadManager.registerItem(room);
        uploadManager.setListener(this);
        uploadManager.registerItemWithCallback(null, livechat.ClientDelegate.getCustomChatContentProvider());

        subFileManager = new BinderFileManager();
        subFileManager.sendRequest(room, null, null);

        // Uploading starts only after the content service and the file manager exist, because
        // uploadItem needs both.
        uploadAttachments(null, pendingItems);
    }

    @Override
    public void initManagers(Void args) {
        // Must run before attachView, which uses dataManager; the fragment calls it in onCreate.
        dataManager = new SrChannelLoader();
        srBinderHelper = new BinderInteractor();
    }

    /**
     * srBinderHelper and uploadManager are set to null after they are shut down, so a repeated
     * call skips them.
     */
    @Override
    public void release() {
        if (dataManager != null) {
            dataManager.close();
        }

        if (srBinderHelper != null) {
            srBinderHelper.disconnect();
            srBinderHelper = null;
        }

        if (uploadManager != null) {
            uploadManager.release();
            uploadManager = null;
        }
    }

    @Override
    public void attachView(FileListContract.View2 view) {
        this.view = view;
        dataManager.retrieveChannels2(SessionManager.getInstance().getAccountId(),
                new ResultCallback<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> channels) {
                Log.d(TAG, "retrieveSRChannels: ");
                // Removes disabled entries from the contact list returned by the session, so only
                // enabled contacts count below.
                List<UserRelation> contacts = AppContext.getInstance().getSession().getContacts();
                for(Iterator<UserRelation> it = contacts.iterator(); it.hasNext();) {
                    UserRelation contact = it.next();
                    if (contact.isDisabled()) {
                        it.remove();
                    }
                }
                // Hidden channels are always dropped. Restricted channels are dropped only while
                // at least one enabled contact remains: with zero enabled contacts they are kept,
                // with one or more they are removed.
                for(Iterator<Contact> it = channels.iterator(); it.hasNext();) {
                    Contact channel = it.next();
                    if (channel.isHidden()) {
                        it.remove();
                    } else if (channel.isRestricted() && contacts.size() > 0) {
                        it.remove();
                    }
                }
                ServiceRequestPresenter.this.view.showItems(channels);
            }

            @Override
            public void onError3(int errorCode, String error) {
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, error);
            }});
    }

    /**
     * Size is checked before type, so an oversized file of a wrong type reports only the size
     * dialog. A rejection answers false to the callback and then shows the matching dialog; if
     * both checks pass, the answer is true.
     */
    @Override
    public void checkPermissions(AccessLevel level,
                                 PermissionCallback permissionCallback) {
        // validate content size
        if (!AndroidUtils.isContentSizeAccepted(level)) {
            if (permissionCallback != null) {
                permissionCallback.onResult(false);
            }
            if (view != null) {
                view.showSubmitting();
            }
            return;
        }
        // validate content type
        if (!AndroidUtils.isContentTypeAccepted(level)) {
            if (permissionCallback != null) {
                permissionCallback.onResult(false);
            }
            if (view != null) {
                view.showEmpty();
            }
            return;
        }

        if (permissionCallback != null) {
            permissionCallback.onResult(true);
        }
    }

    @Override
    public void onItemDetailsReady(Contact channel, String title, String details, List<FileSource> files) {

        // A null channel is only logged; the view is not called, so its inputs stay as they were.
        if (channel == null) {
            Log.w(TAG, "createSRBinder: invalid channel!");
            return;
        }

        if (view != null) {
            // In the fragment, hideLoading locks the inputs and shows progress for the rest of the
            // submission.
            view.hideLoading();
        }

        final String binderName = channel.getBinderName();

        // Channels with a binder name need that binder's last workflow to fill in field values.
        // Without a name, the request is sent directly with no fields.
        if (!TextUtils.isEmpty(binderName)) {
            BinderReader reader = new BinderReader();
            reader.setBinderId(channel.getBinderId());
            reader.readBinder(null, new ResultCallback<Room>() {
                @Override
                public void onSuccess(Room result) {
                    Log.d(TAG, "readBinder: success");
                    if (result == null) {
                        if (view != null) {
                            view.onFinished();
                        }
                        return;
                    }

                    Workflow workflow = result.getLastWorkflow();
                    if (workflow != null) {
                        // Each workflow field gets a value. The channel's title field gets the
                        // current user's id, and every other field gets a placeholder built from
                        // its own name, so the field "priority" becomes "${priority}".
                        Map<String, String> fieldsValues = new HashMap<>();
                        Map<String, String> fields = workflow.getFieldValues();
                        String titleField = channel.getTitleField();
                        for (String field : fields.keySet()) {
                            if (TextUtils.equals(field, titleField)) {
                                fieldsValues.put(field, SessionManager.getInstance().getCurrentUser().getUserId());
                            } else {
                                fieldsValues.put(field, String.format("${%s}", field));
                            }
                        }
                        createServiceRequest(channel, title, details, files, null, channel.getBinderName(),
                                fieldsValues);
                    } else {
                        // A binder with no workflow ends the flow without sending any request.
                        if (view != null) {
                            view.onFinished();
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String error) {
                    Log.e(TAG, "readBinder: errorCode={}, message={}", errorCode, error);
                    if (view != null) {
                        view.onFinished();
                    }
                }
            });
        } else {
            createServiceRequest(channel, title, details, files, null, null, null);
        }
    }

    /**
     * These listener callbacks have no work to do in this presenter; only onStateChanged drives
     * the upload flow.
     */
    @Override
    public void onCount(int count) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSync() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onHeartbeat() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStatus(int status, String message) {

    }

    @Override
    public void onWarningCode(int warningCode, String error) {

    }

    @Override
    public void onError2(int errorCode, String error) {

    }

    @Override
    public void onMembersAdded2(List<BinderMember> members) {

    }

    @Override
    public void onMemberJoined(BinderMember member, long timestamp) {

    }

    @Override
    public void onMemberUpdated(RemoteApi.Member member) {

    }

    @Override
    public void onMembersRemoved2(List<BinderMember> members) {

    }

    @Override
    public void onMembersLoaded(List<BinderMember> members) {

    }

    /**
     * Looks up a unique name first, then uploads through the content service under that name. A
     * URI is used in preference to a path. Every outcome lowers pendingUploads, and the one that
     * brings it to zero shows loading and finishes the view; an optional callback receives the
     * uploaded file or the error.
     */
    private void uploadItem(Attachment action, FileSource source, final ResultCallback<BinderFile> callback) {
        ResultCallback<String> resultCallback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // An empty or null name means the lookup could not run or failed, so the item
                // counts as done without being uploaded.
                if (TextUtils.isEmpty(result)) {
                    pendingUploads--;
                    if (pendingUploads <= 0 && view != null) {
                        view.showLoading();
                        view.onFinished();
                    }
                    return;
                }

                // Without a content service, nothing is uploaded and the counter is left
                // unchanged.
                if (uploadManager == null) {
                    return;
                }

                ResultCallback<BinderFile> callback1 = new ResultCallback<BinderFile>() {
                    @Override
                    public void onSuccess(BinderFile result) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.showLoading();
                            view.onFinished();
                        }

                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String error) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.showLoading();
                            view.onFinished();
                        }

                        // Upload failures are shown to the user even when they were the last
                        // pending item and the view has already been finished.
                        if (view != null) {
                            view.showError(errorCode, error);
                        }
                        if (callback != null) {
                            callback.onError3(errorCode, error);
                        }
                    }
                };

                if (source.getUri() != null) {
                    uploadManager.uploadFromUri(null, action, source.getUri(),
                            result,
                            false,
                            null, callback1);
                } else if (!TextUtils.isEmpty(source.getPath())) {
                    uploadManager.uploadFromPath(null, action, source.getPath(),
                            result,
                            false,
                            null, callback1);
                }
            }

            @Override
            public void onError3(int errorCode, String error) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                pendingUploads--;
                if (pendingUploads <= 0 && view != null) {
                    view.showLoading();
                    view.onFinished();
                }

                if (view != null) {
                    view.showError(errorCode, error);
                }

            }
        };

        // make sure no duplicated name
        subscribeSubFiles3(action, source.getDisplayName(), resultCallback);
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
