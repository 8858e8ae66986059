package model;

import app.model.BinderEntity;

/** Downloads of an entity's resources (banner, cover ...) to local files. */
public interface FileDownloader {

    /** A download callback with one failure method, which every failure form of the loader reaches. */
    interface DownloadCallback extends BinderEntity.DownloadCallback {
        void onFailure(String requestId, int code, String message);

        @Override
        default void onFailed(String id, int code, String message) {
            onFailure(id, code, message);
        }
    }
}
