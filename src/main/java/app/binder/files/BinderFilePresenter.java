/*
 * A presenter for a single binder page and its file. It sends new, edited, voice and deleted page
 * comments through a MeetingApi comment manager, and copies the file into another binder folder
 * when a picker event arrives. initCommentManager creates the comment manager and release tears it
 * down; the comment methods do nothing when it is null. Binder change callbacks compare ids with
 * the shown page or its file, then refresh or dismiss the FeedView.
 */
package app.binder.files;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.chat.BinderActionsInteractorImpl;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import command.Command;

import app.model.BinderFile;
import model.BinderFolder;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Page;
import app.model.UserBinder;

import app.config.FeatureFlags2;

import app.meet.MeetingApi;
import app.meet.RequestConfig;
import app.meet.ResultCallback;

import app.flow2.TextMessagePayload;

import sender.MessageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import event.BusEvent;

import app.config.FeatureFlags;

import app.action.FeedView;

import flowdetails.FlowDetailsPresenter;

import livechat.ChatFeedImpl;
import livechat.ClientDelegate;

import app.util.ItemUtils;

import parcel.ParcelUtils;

import text.TextReplacements;

public class BinderFilePresenter extends FlowDetailsPresenter<Page> {

    public static final String TAG = "c";

    /**
     * Created in initCommentManager and set to null in release. Outside that window it is null,
     * and the comment operations return without doing anything.
     */
    private MeetingApi commentManager;

    @Override
    public void subscribeBinderFile() {
        super.subscribeBinderFile();
        // The file's folder is also subscribed through binderInteractor. If the file or folder is
        // missing, null is passed.
        if (baseObject != null) {
            BinderFile file = baseObject.getFile();
            BinderFolder original = file != null ? file.getFolder() : null;
            binderInteractor.subscribe(original, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * Edits the page comment attached to the feed. Before sending, the text goes through the
     * TextReplacements map, applying each key as a regex with replaceAll. The result is logged
     * only. The view does not change here and waits for the feed update.
     */
    public void updateComment(Feed feed, String comment, List<String> attachments) {

        // With no comment manager (before init or after release), nothing is sent.
        // A feed with no page comment is ignored.
        if (feed == null || commentManager == null) {
            return;
        }
        Comment c = feed.getPageComment();
        if (c == null) {
            return;
        }

        String extra;
        if (!TextUtils.isEmpty(comment)) {
            // Apply text replacements; keep the original text as extra only when something changed
            String replaced = comment;
            for (Map.Entry<String, String> keyValue : TextReplacements.getReplacements().entrySet()) {
                replaced = replaced.replaceAll(keyValue.getKey().toString(), keyValue.getValue().toString());
            }
            // Example: if no key matches "hello", the comment is sent as "hello" with extra "". If
            // a key does change it, the replaced text is sent and the original "hello" travels as
            // extra. Empty or null text is sent unchanged, with extra equal to it.
            extra = replaced.equals(comment) ? "" : comment;
            comment = replaced;
        } else {
            extra = comment;
        }

        commentManager.updateComment(c, comment, extra, attachments, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Removes the feed's page comment. A null feed, a missing comment manager or a feed without a
     * page comment makes this a no-op. The outcome is only logged.
     */
    protected void deleteComment(Feed feed) {
        if (feed == null || commentManager == null) {
            return;
        }
        Comment c = feed.getPageComment();
        if (c == null) {
            return;
        }

        commentManager.deleteComment(c, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void createComment(String comment, List<String> attachments) {
        if (commentManager == null) {
            return;
        }
        String extra;
        if (!TextUtils.isEmpty(comment)) {
            // Apply text replacements; keep the original text as extra only when something changed
            String replaced = comment;
            for (Map.Entry<String, String> keyValue : TextReplacements.getReplacements().entrySet()) {
                replaced = replaced.replaceAll(keyValue.getKey().toString(), keyValue.getValue().toString());
            }
            extra = replaced.equals(comment) ? "" : comment;
            comment = replaced;
        } else {
            extra = comment;
        }

        commentManager.createComment(comment, extra, attachments, null, 0L, new ResultCallback<Comment>() {
            @Override
            public void onSuccess(Comment result) {
                Log.i(TAG, "PAGE createComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
            }
        });
        // showAttachments runs right after the request is sent, without waiting for onSuccess. The
        // view is updated even if the send later fails.
        if (view != null) {
            ((FeedView) view).showAttachments(attachments, replyingFeed);
        }
    }

    @Override
    public void sendVoiceMessage(String voicePath, long duration, String commentText) {
        if (commentManager == null) {
            return;
        }

        // Voice messages skip the text replacements and have no extra or attachments. The
        // recording's path and duration go in their place, and the view receives a null attachment
        // list.
        commentManager.createComment(commentText, null, null, voicePath, duration, new ResultCallback<Comment>() {
                    @Override
                    public void onSuccess(Comment result) {
                        Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMessage);
                    }
                });
        if (view != null) {
            ((FeedView) view).showAttachments(null, replyingFeed);
        }
    }

    @Override
    public void initCommentManager(boolean newMessageOrder) {
        super.initCommentManager(newMessageOrder);

        // A new comment manager is built on every call, bound to baseObject. If a send listener is
        // registered, each sent comment is also handed to it as a ChatFeedImpl. Otherwise the
        // listener is cleared.
        commentManager = new RequestConfig();
        commentManager.init(baseObject, null);
        commentManager.setContentProvider(ClientDelegate.getCustomChatContentProvider());
        final MessageSender objectListener = ClientDelegate.getObjectListener();
        if (objectListener != null) {
            commentManager.setSendListener((pageComment, sentMessage) -> registerFileListener(objectListener, pageComment, sentMessage));
        } else {
            commentManager.setSendListener(null);
        }
    }

    private static void registerFileListener(MessageSender objectListener, TextMessagePayload message, Command command) {
        objectListener.send(null, new ChatFeedImpl(message.getContent()), new BinderActionsInteractorImpl(command));
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Reacts only to the copy result started by BinderFileFragment.startCopyToFolder, where
        // action id 119 and module 3 are set. Every other event, and this one too after the copy
        // starts, still goes to the base handler. The only exception is a missing target binder,
        // which returns early.
        if (event.getActionId() == 119) {
            Bundle bundle = event.getExtras();
            if (bundle.getInt("action_module") == 3) {
                BinderFolderVO vo = (BinderFolderVO) ParcelUtils.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
                BinderFolder folder = vo != null ? vo.toBinderFolder() : null;
                UserBinder binder = (UserBinder) event.getTarget();
                if (binder == null) {
                    return;
                }
                List<BinderFile> list = new ArrayList<>();
                // Only the current page's file is copied. Its name is made unique against the
                // names listed under arg_file_list.
                list.add(baseObject.getFile());

                showProgress();
                // The copy_with_comments flag value goes in the argument slot that copyFiles takes
                // right after the names. The progress indicator is hidden on both success and
                // error.
                boolean showCreateBinderButton = FeatureFlags.getInstance().isEnabled(FeatureFlags2.copy_with_comments);
                List<String> fileNames = ItemUtils.makeUniqueNames(list, bundle.getStringArrayList("arg_file_list"));
                binderInteractor.copyFiles(list, binder.getBoardId(), folder, fileNames, showCreateBinderButton, false, null, new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onSuccess(List<BinderFile> list) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                    }
                });
            }
        }
        super.onSubscribeEvent(event);
    }

    @Override
    public void showPageInfo(Page page) {
        openPageInfo(page);
    }

    @Override
    public void onFilesCreated(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesUpdated");
        // The shown file is read again on each pass. If the page has no file, the loop returns
        // without refreshing. The view is refreshed at most once, on the first updated file whose
        // id matches.
        for (Item file : binderFiles) {
            Item binderFile = baseObject.getFile();
            if (binderFile == null) {
                return;
            }

            String updatedFile = file.getId();
            String currentFile = binderFile.getId();
            if (TextUtils.equals(updatedFile, currentFile)) {
                if (view != null) {
                    ((FeedView) view).refreshView();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesDeleted(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesDeleted");
        // Same matching as onFilesUpdated. Deleting the shown page's file closes the screen
        // through dismiss.
        for (Item file : binderFiles) {
            Item binderFile = baseObject.getFile();
            if (binderFile == null) {
                return;
            }

            String deletedFile = file.getId();
            String currentFile = binderFile.getId();
            if (TextUtils.equals(deletedFile, currentFile)) {
                if (view != null) {
                    ((FeedView) view).dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onFoldersCreated(List<BinderFolder> folders) {

    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {

    }

    @Override
    public void onFileOrderUpdated(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {

    }

    @Override
    public void onPagesCreated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (Page page : pages) {
            // Pages are compared with the shown page itself, not with its file. A match refreshes
            // the view; a deleted match below closes it.
            if (TextUtils.equals(page.getId(), baseObject.getId())) {
                if (view != null) {
                    ((FeedView) view).refreshView();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (Page page : pages) {
            if (TextUtils.equals(page.getId(), baseObject.getId())) {
                if (view != null) {
                    ((FeedView) view).dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onPageCountChanged(int count) {
    }

    @Override
    public void release() {
        super.release();
        // After this call commentManager is null. Any later updateComment, deleteComment,
        // createComment or sendVoiceMessage call returns without sending.
        if (commentManager != null) {
            commentManager.cleanup();
            commentManager = null;
        }
    }
}
