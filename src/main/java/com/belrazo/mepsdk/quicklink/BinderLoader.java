package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import java.io.File;

import app.config.AppServices;
import app.core.ClientFactory;
import app.model.Attachment;
import app.model.Room;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** QuickLinkPresenter on the service: clips and links become files of the conversation (UPLOAD_FILE). */
public class BinderLoader implements QuickLinkPresenter {
    private String chatId;
    private QuickLinkView view;

    @Override
    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public void attachView(QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detach() {
        view = null;
    }

    @Override
    public void destroy() {
        detach();
    }

    @Override
    public void shareFile(String type, String title, boolean isPhoto, String linkId) {
        ApiRequest req = new ApiRequest("UPLOAD_FILE");
        req.addParam("name", title);
        req.addParam("page_type", 60);
        req.addParam("custom_info", linkId);
        upload(chatId, req);
    }

    @Override
    public void saveClipToBinder(UserBinder binder, Attachment folder, String path, String name, int width, int height, String thumbnailPath, String url) {
        ApiRequest req = new ApiRequest("UPLOAD_FILE");
        req.addParam("name", TextUtils.isEmpty(name) && path != null ? new File(path).getName() : name);
        if (folder != null) req.addParam("folder_id", folder.getId());
        req.addParam("path", path);
        req.addParam("size", path == null ? 0L : new File(path).length());
        req.addParam("width", (long) width);
        req.addParam("height", (long) height);
        req.addParam("thumbnail", thumbnailPath);
        req.addParam("url", url);
        req.addParam("page_type", 10);
        upload(binder != null ? binder.getBoardId() : chatId, req);
    }

    private void upload(String boardId, ApiRequest req) {
        if (TextUtils.isEmpty(boardId)) {
            if (view != null) view.showToast("No conversation to save to");
            return;
        }
        req.setBinderId(boardId);
        if (view != null) view.showLoading();
        ApiResponse resp = ClientFactory.getApiClient().send(req, null);
        if (view == null) return;
        view.hideLoading();
        if (resp.isSuccess()) {
            Room room = new Room();
            room.setId(boardId);
            view.showRetrySnackbar(room);
        } else {
            view.showToast(resp.getErrorMessage());
        }
    }

    @Override
    public void selectRoom(String chatId) {
        AppServices.openBinder(chatId, 0L, null);
    }
}
