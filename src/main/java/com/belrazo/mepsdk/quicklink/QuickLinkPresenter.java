package com.belrazo.mepsdk.quicklink;

import app.model.Attachment;
import app.model.UserBinder;

/** Saves what the quick link browser clips or shares into a conversation. */
public interface QuickLinkPresenter {
    void setChatId(String chatId);

    void attachView(QuickLinkView view);

    void detach();

    void destroy();

    /** Saves the link itself (title, id) into the conversation as a file. */
    void shareFile(String type, String title, boolean isPhoto, String linkId);

    /** Saves a clipped image (path, width x height, thumbnail, the page's url) into binder's folder (binder null: the preset chat). */
    void saveClipToBinder(UserBinder binder, Attachment folder, String path, String name, int width, int height, String thumbnailPath, String url);

    /** Opens the conversation. */
    void selectRoom(String chatId);
}
