/*
 * Drives the signature screen by deciding which stored image path to hand to the view and by
 * forwarding save and delete requests to the session controller. init must run before attachView
 * because it sets the repository and the initials-or-signature mode that attachView reads. The two
 * delete methods show progress around a repository call and pass the outcome on to the caller's
 * callback. The two update methods send a file to the repository and, on success, start a fetch
 * whose result is only logged.
 */
package app.signature;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;
import app.model.Item;

import annotation.AnnotationManager;

import mvp.BasePresenter;

public class SignaturePresenterImpl extends BasePresenter<SignatureView, Boolean> implements
        SignaturePresenter {
    private static final String TAG = "b";
    /**
     * Set in init from getRepository, which returns the SessionManager singleton.
     */
    SessionController repository;
    /**
     * Copied from init's parameter; selects the initials branch of attachView.
     */
    private boolean initialEdit;

    @Override
    public void init(Boolean param) {
        this.repository = getRepository();
        this.initialEdit = param;
    }

    /**
     * Initials mode: when connected or anonymous, the view gets AnnotationManager's initials path,
     * otherwise null. Signature mode: when ready or anonymous, the view gets AnnotationManager's
     * signature path if it is non-empty, or else repository.getKeyName(), otherwise null. The view
     * treats a null or empty path as having no image to load.
     */
    @Override
    public void attachView(SignatureView view) {
        super.attachView(view);

        if (initialEdit) {
            if (repository.isConnected() || AnnotationManager.getInstance().isAnonymous()) {
                if (attachedView != null) {
                    attachedView.showSignature(AnnotationManager.getInstance().getInitialsPath());
                }
            } else {
                if (attachedView != null) {
                    attachedView.showSignature(null);
                }
            }
        } else {
            if (repository.isReady() || AnnotationManager.getInstance().isAnonymous()) {
                if (TextUtils.isEmpty(AnnotationManager.getInstance().getSignaturePath())) {
                    if (attachedView != null) {
                        attachedView.showSignature(repository.getKeyName());
                    }
                } else {
                    if (attachedView != null) {
                        attachedView.showSignature(AnnotationManager.getInstance().getSignaturePath());
                    }
                }
            } else {
                if (attachedView != null) {
                    attachedView.showSignature(null);
                }
            }
        }
    }

    /**
     * Wraps repository.loadSession. Progress is hidden on both outcomes before the result goes to
     * the caller. On error the message is also shown through showError, then forwarded, so the
     * caller does not need to display it.
     */
    @Override
    public void deleteSignature2(final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);

        showProgress();

        repository.loadSession(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", response);

                hideProgress();

                callback.onSuccess(response);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}", errorCode, message);

                hideProgress();

                showError(message);

                callback.onError3(errorCode, message);
            }
        });
    }

    /**
     * Same pattern as deleteSignature2, but around repository.disconnect.
     */
    @Override
    public void deleteInitials2(final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);

        showProgress();

        repository.disconnect(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", response);

                hideProgress();

                callback.onSuccess(response);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}", errorCode, message);

                hideProgress();

                showError(message);

                callback.onError3(errorCode, message);
            }
        });
    }

    /**
     * The downloaded result and any error are only logged, and progress updates are ignored.
     */
    public void fetchInitials() {
        SessionManager.getInstance().fetchUserInitials(new Item.DownloadCallback() {
            @Override
            public void onComplete(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onProgress(String requestId, long current, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }
        });
    }

    public void fetchSignature() {
        SessionManager.getInstance().fetchUserSignature(new Item.DownloadCallback() {
            @Override
            public void onComplete(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onProgress(String requestId, long current, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }
        });
    }

    SessionController getRepository() {
        return SessionManager.getInstance();
    }

    /**
     * Calls repository.moveItem with the path and an empty string. On success it fetches the
     * initials. Errors are only logged, so the fragment, which has already finished, never hears
     * of them.
     */
    @Override
    public void updateUserInitials(String path) {
        repository.moveItem(path, "", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", response);

                fetchInitials();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Passes the step through to repository.setRank; the fragment sends 10 for a font-rendered
     * signature and 20 otherwise. On success it fetches the signature, and errors are only logged.
     */
    @Override
    public void updateUserSignature(String path, int step) {
        repository.setRank(path, step, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", response);

                fetchSignature();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }
}
