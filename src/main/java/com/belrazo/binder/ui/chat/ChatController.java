package com.belrazo.binder.ui.chat;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.callback.CompletionListener;
import app.chat.ChatConfig;
import app.model.BinderEntity;
import app.model.User;
import app.model.UserBinder;
import app.schedule.ActionDetailsModel;
import app.util.AvatarUtil;
import org.json.JSONObject;
import interactor.FileImportInteractor;
import permission.PermissionRequest;

/**
 * A file picked to be attached or uploaded: a local path (or a page URL) with its size and kind,
 * keyed by a uuid of its own.
 */
public class ChatController {
    /** Hears the answer to a permission request made for picking or opening a file. */
    public interface PermissionCallback extends PermissionRequest.Callback {
    }

    public interface ResultCallback extends PermissionRequest.Callback {
    }

    /** How a meet is started: its topic and board, audio or phone call, video, auto recording. */
    public static class Signer {
        public String topic;
        public String boardId;
        public boolean audioCall;
        public boolean phoneCall;
        public boolean withVideo;
        public boolean autoRecord;
        // a guest's join: the meet's session key, the name and email typed, the meet's password
        public String sessionId;
        public String displayName;
        public String email;
        public String passcode;
    }

    /**
     * Keeps, in place, the binders the meet's files may be saved into: conversations (type 0) that
     * are not meets themselves; any other type keeps every binder that is not a meet.
     */
    public static void filterBinders(List<UserBinder> binders, int type) {
        if (binders == null) return;
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder == null || binder.isMeet() || (type == 0 && !binder.isConversation())) {
                it.remove();
            }
        }
    }

    private FileImportInteractor.ImportListener importListener;

    /** Told of imports into this controller's binder made elsewhere (e.g. from a flow). */
    public FileImportInteractor.ImportListener getImportListener() {
        return importListener;
    }

    public void setImportListener(FileImportInteractor.ImportListener listener) {
        this.importListener = listener;
    }

    private final String uuid = UUID.randomUUID().toString();
    private String path;
    private long size;
    private int fileKind;

    /** The meeting-request details an action keeps in its custom data (empty details when none). */
    public static ActionDetailsModel parseActionDetails(JSONObject customData) {
        return ActionDetailsModel.fromJson(customData != null ? customData.toString() : null);
    }

    private String localBinderId;
    private UserBinder serverBinder;

    public ChatController() {
    }

    /** Posted when the local board localBinderId has become the server binder given. */
    public ChatController(Object source, String localBinderId, UserBinder serverBinder) {
        this.localBinderId = localBinderId;
        this.serverBinder = serverBinder;
    }

    public static ChatController create() {
        return new ChatController();
    }

    /** A file rebuilt from a page's URL (a local file: or a path URL keeps its size). */
    public static ChatController fromPageUrl(String url) {
        ChatController info = new ChatController();
        info.path = url == null ? null : Uri.parse(url).getPath();
        if (info.path != null) {
            info.size = new File(info.path).length();
        }
        return info;
    }

    public static ChatController fromPath(String path) {
        ChatController info = new ChatController();
        info.path = path;
        info.size = path == null ? 0 : new File(path).length();
        return info;
    }

    public String getUuid() {
        return uuid;
    }

    public String getId() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path == null ? null : new File(path).getName();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getFileKind() {
        return fileKind;
    }

    public void setFileKind(int fileKind) {
        this.fileKind = fileKind;
    }

    /** Downloads a user's avatar and reports its local path. */
    public static void fetchAvatar(String token, String userId, CompletionListener<String> listener) {
        AvatarUtil.loadAvatar(new User(userId, null), new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                listener.onCompleted(path);
            }

            @Override
            public void onFailed(String id, int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Asks for a second factor before a protected action; the listener hears whether it passed. */
    public interface TwoFactorAuth {
        void verify(View anchor, CompletionListener<Boolean> listener);
    }

    private ChatConfig chatConfig;
    private TwoFactorAuth twoFactorAuth;

    /** What the conversation's chat allows; null for the defaults. */
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    /** The second-factor check before adding files; null when none is required. */
    public TwoFactorAuth getTwoFactorAuth() {
        return twoFactorAuth;
    }
}
