package interactor;

import com.belrazo.meetsdk.ApiCallback;

/**
 * Result of an upload, plus the moment the server has created the file's descriptor (before the
 * content has finished uploading), reported with the request id the upload was started with.
 */
public interface UploadCallback<T> extends ApiCallback<T> {
    void onFileDescriptorCompleted(String requestId);
}
