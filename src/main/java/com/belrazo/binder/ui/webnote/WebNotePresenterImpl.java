/*
 * Manages web note pages for one binder: creating a note, pushing content, toggling auto-save and
 * editor type, and watching a page. setBinder must come first. It always creates pageEditor, so
 * content, watch and auto-save calls work even with a null binder. Only a non-null binder also
 * builds the Room session, the WhiteboardRequest webNoteInteractor and the BinderFileManager
 * pageInteractor that insertWebNote needs. Failures reach the view through showError,
 * showAutoSaveError or showEditorTypeError when a view is attached. close releases all three
 * helpers, and insertWebNote calls close itself once its chain ends, on success or failure.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.util.Log;

import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ContentService;
import app.meet.MeetingApi;
import app.meet.RequestConfig;
import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.CommentPosition;
import app.model.Element2;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;
import user.UserServices;
import app.util.ItemUtils;

import chat.MeetActionHandler;
import livechat.ClientDelegate;

import java.util.List;

import mvp.BasePresenter;

public class WebNotePresenterImpl extends BasePresenter<WebNoteView, UserBinder> implements WebNotePresenter {
    private static final String TAG = "f";

    /**
     * Room carrying the binder's board id; both interactors are bound to it in setBinder.
     */
    private Room session;
    /**
     * Creates the note file in insertWebNote; released and nulled in close.
     */
    private ContentService webNoteInteractor;
    /**
     * Lists existing files so insertWebNote can pass them with the note name to
     * makeUniqueNameFrom.
     */
    private ChatService pageInteractor;
    /**
     * Shared editor for content, watch and auto-save calls; created on every setBinder call,
     * including one with a null binder.
     */
    private MeetingApi pageEditor;

    private MeetActionHandler chatController;


    @Override
    public void updateWebNote3(Page page, String value, boolean isRawString) {
        Log.d(TAG, "updateWebNote(), filePath={}", value);

        // The page argument is not passed on; pageEditor receives only the value and the
        // isRawString flag, and the outcome is only logged.
        pageEditor.updateWebNote(value, isRawString, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateWebNote() onCompleted");
            }

            @Override
            public void onError3(int errCode, String errorMsg) {
                Log.e(TAG, "updateWebNote() onError, errorCode={}, message={}", errCode, errorMsg);
            }
        });
    }

    @Override
    public void watchPage(Page page) {
        // Of all the listener callbacks, only onPageUpdated does anything, and it only logs; the
        // other events are ignored.
        pageEditor.watchPage(page, new MeetingApi.MeetingListener() {
            @Override
            public void onPageUpdated() {
                Log.d(TAG, "onPageUpdated()");
            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onElementsAdded(List<Element2> elements) {

            }

            @Override
            public void onElementsRemoved(List<Element2> elements) {

            }

            @Override
            public void onElementsUpdated(List<Element2> elements) {

            }

            @Override
            public void onPositionsAdded(List<CommentPosition> positions) {

            }

            @Override
            public void onPositionsRemoved(List<CommentPosition> positions) {

            }

            @Override
            public void onPositionsUpdated(List<CommentPosition> positions) {

            }
        });

        // The watch listener is registered before refresh is requested.
        pageEditor.refresh();
    }

    @Override
    public void updateAutoSaveSettings2(Page page, boolean autoSave) {
        Log.d(TAG, "updateAutoSaveSettings()");
        // Success is only logged; failure is logged and reported through showAutoSaveError when a
        // view is attached.
        pageEditor.updateAutoSave(page, autoSave, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateAutoSaveSettings() onCompleted");
            }

            @Override
            public void onError3(int errCode, String errorMsg) {
                Log.e(TAG, "updateAutoSaveSettings() onError, errorCode={}, message={}", errCode, errorMsg);
                if (view != null) {
                    view.showAutoSaveError();
                }
            }
        });
    }

    @Override
    public void close() {
        // The base presenter closes first. The two interactors are nulled after release so a
        // repeated close skips them, while pageEditor is closed but keeps its reference.
        super.close();

        if (this.pageInteractor != null) {
            this.pageInteractor.close();
            this.pageInteractor = null;
        }

        if (this.webNoteInteractor != null) {
            this.webNoteInteractor.release();
            this.webNoteInteractor = null;
        }

        if (this.pageEditor != null) {
            pageEditor.close();
        }
    }

    /**
     * Delegates to the base presenter.
     */
    @Override
    public void attachView(WebNoteView view) {
        super.attachView(view);
    }

    @Override
    public void updateEditorType(Page page, int editorType) {
        Log.d(TAG, "updateEditorType: ");
        // Each call uses its own RequestConfig that watches the page with no listener, separate
        // from pageEditor, and closes it in both outcomes; a null page only logs a warning.
        if (page != null) {
            final MeetingApi meetingApi = new RequestConfig();
            meetingApi.watchPage(page, null);
            meetingApi.updateEditorType(editorType, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    meetingApi.close();
                }

                @Override
                public void onError3(int errCode, String message) {
                    meetingApi.close();
                    if (view != null) {
                        view.showEditorTypeError();
                    }
                }
            });
        } else {
            Log.w(TAG, "updateEditorType: invalid page!");
        }
    }

    @Override
    public void setBinder(UserBinder binder) {
        // Created before the null check, so a null binder still yields a usable pageEditor.
        pageEditor = new RequestConfig();
        if (binder == null) {
            return;
        }
        session = new Room();
        session.setBoardId(binder.getBoardId());
        webNoteInteractor = new WhiteboardRequest();
        webNoteInteractor.registerItem(session);
        chatController = (MeetActionHandler) UserServices.getInstance().getService(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            webNoteInteractor.setListener(chatController.getListener());
        }
        webNoteInteractor.registerItemWithCallback(null, ClientDelegate.getCustomChatContentProvider());
        // Bound to session here, so insertWebNote depends on a prior setBinder with a non-null
        // binder.
        pageInteractor = new BinderFileManager();
        pageInteractor.sendRequest(session, null, null);
    }

    @Override
    public void insertWebNote(final Attachment attachment, final String filePath, final String name, final int width, final int height,
                              final String customKeyValues, final int editorType, final boolean autosave) {
        // Three steps run in order: list the existing files, create the note under the name from
        // makeUniqueNameFrom, then store the auto-save flag on the new page.
        pageInteractor.listItems(attachment, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                String uniqueName = ItemUtils.makeUniqueNameFrom(name, result);
                // The created BinderFile supplies the page whose auto-save flag is set in the next
                // step.
                webNoteInteractor.createWebNote(attachment, filePath, uniqueName, width, height, customKeyValues, false, null, editorType, new ResultCallback<BinderFile>() {
                    @Override
                    public void onSuccess(BinderFile binderFile) {
                        // Save the auto-save to server.
                        pageEditor.updateAutoSave(binderFile.getPage(), autosave, new ResultCallback<Void>() {
                            // The presenter closes itself whatever the auto-save outcome,
                            // releasing both interactors and pageEditor.
                            @Override
                            public void onSuccess(Void result1) {
                                close();
                            }

                            @Override
                            public void onError3(int i, String s) {
                                close();
                            }
                        });
                    }

                    @Override
                    public void onError3(int errCode, String errorMsg) {
                        // A failed creation is logged and passed to the view before the presenter
                        // closes.
                        Log.e(TAG, "onError(), errorCode={}, message={}", errCode, errorMsg);
                        if (view != null) {
                            view.showError(errCode, errorMsg);
                        }
                        close();
                    }
                });
            }

            @Override
            public void onError3(int errCode, String errorMsg) {
                // A failed listing closes the presenter without telling the view.
                close();
            }
        });
    }
}
