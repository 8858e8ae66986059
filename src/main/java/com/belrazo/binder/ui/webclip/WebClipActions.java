package com.belrazo.binder.ui.webclip;

import app.model.Attachment;
import app.model.UserBinder;

/**
 * What the web clip screen asks of its presenter: the conversation the clips go to, then a clipped
 * image (with its thumbnail and the page it came from) or a clipped link made into a file there.
 */
public interface WebClipActions {
    void setBinder(UserBinder binder);

    void createImageFile(Attachment attachment, String path, String name, long width, long height,
                         String thumbnailPath, String originalUrl);

    void createUrlFile2(String url, Attachment attachment, String title);
}
