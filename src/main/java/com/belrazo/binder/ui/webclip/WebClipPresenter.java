/*
 * Creates binder files from web clips, either an image through createImageFile or a link through
 * createUrlFile2, and posts each created file on the default EventBus. setBinder must run first
 * with a non-null binder. It builds the Room session for the binder's board id, creates the
 * WhiteboardRequest held in fileInteractor, and attaches the listener of the board's
 * "ChatController" service when one is registered. Both create methods log and return while
 * fileInteractor is null, which is the state before setBinder and after close. close releases the
 * interactor and clears the reference.
 */
package com.belrazo.binder.ui.webclip;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.util.Log;

import app.config.StringRes;
import app.core.AppContext;

import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ContentService;
import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;
import user.UserServices;
import app.util.ItemUtils;

import chat.MeetActionHandler;
import livechat.ClientDelegate;
import event.BusEvent;

import java.io.File;
import java.util.List;

import mvp.BasePresenter;
import org.greenrobot.eventbus.EventBus;

public class WebClipPresenter extends BasePresenter<Object, UserBinder> implements WebClipActions {
    private static final String TAG = "e";

    /**
     * Room built in setBinder from the binder's board id; createImageFile binds a new
     * BinderFileManager to it to list existing files.
     */
    private Room session;
    /**
     * Set in setBinder, released and nulled in close; while null, both create methods do nothing
     * beyond logging.
     */
    private ContentService fileInteractor;

    private MeetActionHandler chatController;

    /**
     * Shared success path of both create methods, including URL files: the created file travels in
     * a BusEvent with code 122.
     */
    private void postImageCreated(BinderFile file) {
        BusEvent event = new BusEvent(122);
        event.setFile(file);
        EventBus.getDefault().post(event);
    }

    @Override
    public void close() {
        // The base presenter closes first; the interactor is then released and nulled so a second
        // close skips it.
        super.close();

        if (this.fileInteractor != null) {
            this.fileInteractor.release();
            this.fileInteractor = null;
        }
    }

    @Override
    public void createImageFile(Attachment attachment, final String path, final String name, final long width, final long height,
                                final String thumbnailPath, final String originalUrl) {
        if (this.fileInteractor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }
        // Each call uses its own BinderFileManager bound to session; its listing of the binder's
        // files is passed with the chosen name to ItemUtils.makeUniqueNameFrom.
        ChatService itemInteractor = new BinderFileManager();
        itemInteractor.sendRequest(session, null, null);
        itemInteractor.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                final String realName;
                // A null or empty name falls back to the last path segment, e.g. path
                // "/tmp/clip.png" gives "clip.png".
                if (TextUtils.isEmpty(name)) {
                    File file = new File(path);
                    realName = file.getName();
                } else {
                    realName = name;
                }

                String uniqueName = ItemUtils.makeUniqueNameFrom(realName, result);
                // The file is created under the name returned by makeUniqueNameFrom; success posts
                // it, failure is only logged.
                WebClipPresenter.this.fileInteractor.createFile(null, attachment, path, uniqueName, width, height,
                        thumbnailPath, originalUrl, false, null, new ResultCallback<BinderFile>() {
                            @Override
                            public void onSuccess(BinderFile file) {
                                WebClipPresenter.this.postImageCreated(file);
                            }

                            @Override
                            public void onError3(int errCode, String errorMsg) {
                                Log.e(TAG, "createImageFile errorCode = {}, message = {}", errCode, errorMsg);
                            }
                        });
            }

            // If the listing fails, the file is not created and nothing is logged or shown.
            @Override
            public void onError3(int errCode, String errorMsg) {
            }
        });

    }

    @Override
    public void createUrlFile2(String url, Attachment attachment, String title) {
        if (this.fileInteractor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }
        // A null or empty url only logs a warning; no request is sent.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        this.fileInteractor.createUrl(null, attachment, url, title, false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onSuccess(BinderFile file) {
                WebClipPresenter.this.postImageCreated(file);
            }

            @Override
            public void onError3(int errCode, String errorMsg) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errCode, errorMsg);
                ActivityNavigator.showToast(AppContext.getContext(), StringRes.web_clip_failed);
            }
        });
    }

    @Override
    public void setBinder(UserBinder binder) {
        // A null binder leaves every field as it was, so the create methods stay disabled if no
        // binder was ever set.
        if (binder == null) {
            return;
        }
        session = new Room();
        session.setBoardId(binder.getBoardId());
        fileInteractor = new WhiteboardRequest();
        fileInteractor.registerItem(session);
        // The chat controller is looked up per board id; when none is registered, the interactor
        // gets no listener.
        chatController = (MeetActionHandler) UserServices.getInstance().getService(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            fileInteractor.setListener(chatController.getListener());
        }
        fileInteractor.registerItemWithCallback(null, ClientDelegate.getCustomChatContentProvider());
    }
}
