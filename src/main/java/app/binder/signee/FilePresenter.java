/*
 * Drives the signee file screen. It tracks a document's creator name and first pending signee,
 * saves or uploads a signature image, changes the session name, deletes the item and reacts to
 * binder list updates. attach must run before attachView, because attachView starts the
 * BinderInteractor that attach creates. Asynchronous results reach the view only while one is
 * attached. destroy closes the loader and the interactor and unregisters from EventBus.
 */
package app.binder.signee;

import com.belrazo.util.Log;

import annotation.AnnotationManager;

import app.model.Document2;
import app.model.Item;
import app.model.Room;
import app.model.SignatureElement;
import app.model.SigningRequest;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.RemoteApi;
import app.meet.RequestConfig;
import app.meet.RequestConfigImpl;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;

import app.util.LinkUtils;
import app.util.SignatureElementUtil;
import app.util.UserNameUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.BusEvent;

import app.text.StringUtil;

import mvp.BasePresenter;

/**
 * Presenter for one signee's file screen. It is attached in two steps: attach gives it the
 * document, and attachView gives it the view. It also receives binder list results as a
 * ChatService.ResultListener.
 */
public class FilePresenter extends BasePresenter<FileView, Document2> implements FileContract, ChatService.ResultListener {

    /**
     * Log tag, the class's simple name.
     */
    public static final String TAG = FilePresenter.class.getSimpleName();

    /**
     * Session source for the key name, session id, downloads and leaveSession; set in attach
     * through createManager.
     */
    SessionController manager;

    /**
     * Created by loadData with this presenter as the listener, so list results come back to
     * onSuccess, onPartial and onFailure.
     */
    private BinderFileManager loader;

    /**
     * Created in attach, started in attachView, used by delete and disconnected in destroy.
     */
    private BinderInteractor operator;

    /**
     * First pending signee as last read in attach or onStateChanged; onSuccess compares the
     * document's current pending signee against this snapshot.
     */
    private SigningRequest document;

    private Document2 item;

    /**
     * Creator's display name, shown by onPartial.
     */
    private String title;

    @Override
    public void attach(Document2 doc) {
        item = doc;
        title = UserNameUtil.getMemberDisplayName(item.getCreator());
        document = item.getFirstPendingSignee();
        manager = createManager();
        operator = new BinderInteractor();
        // On each connection state change, refresh the creator title and the pending signee
        // snapshot, then push the session name to the view, falling back to the short name from
        // the session config when the name is empty.
        operator.addListener(new RemoteApi.EmptySyncListener() {

            @Override
            public void onStateChanged(boolean connected) {
                title = UserNameUtil.getMemberDisplayName(item.getCreator());
                document = item.getFirstPendingSignee();
                String name = SessionManager.getInstance().getName();
                if (view != null) {
                    view.setPath(StringUtil.isEmpty(name) ? UserNameUtil.getShortName(SessionManager.getInstance().getConfig()) : name);
                }
            }
        });
        // Registers for BusEvent delivery; destroy unregisters, so destroy must follow attach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(FileView fileView) {
        view = fileView;
        // Starts the interactor on the document's binder; operator is created in attach, so
        // calling this first would throw a NullPointerException.
        operator.start(item.getBinder(), null);
    }

    /**
     * Submits the image for entityId against the document's first page through a RequestConfig. On
     * success it refreshes the pending signee's signature elements and reports saved; otherwise it
     * reports an error. The path argument goes to submit unchanged, and startExport passes the
     * annotation here.
     */
    public void downloadImage(String entityId, String path, int rotation) {
        RequestConfig config = new RequestConfigImpl();
        config.init(item.getFirstPage(), null);
        String name = entityId + ".png";
        try {
            // Keeps only the part after the last slash, so "a/b/c" becomes "c.png"; an id without
            // a slash gives lastIndexOf -1, so the whole id is kept. A null id makes lastIndexOf
            // throw, leaving the "null.png" built above.
            name = entityId.substring(entityId.lastIndexOf("/") + 1) + ".png";
        } catch (Exception e) {
            Log.e(TAG, "getName error");
        }
        config.submit(document, entityId, name, path, rotation, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                // Re-reads the pending signee's signature elements and updates them, skipping the
                // update when none are returned.
                List<SignatureElement> elements = SignatureElementUtil.getSignatureElements(document);
                if (elements != null) {
                    SignatureElementUtil.updateElements(elements);
                }
                if (view != null) {
                    view.hideProgress();
                    view.showSaved();
                }
            }

            @Override
            public void onError3(int error, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    @Override
    public void delete() {
        if (operator != null) {
            if (view != null) {
                view.showProgress();
            }
            operator.delete(item, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.showDeleted();
                    }
                }

                @Override
                public void onError3(int error, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Other event types are ignored; type 233 makes the view show the deleted state.
        if (event.getType() == 233) {
            if (view != null) {
                view.showDeleted();
            }
        }
    }

    @Override
    public void onSuccess(List<Document2> items) {
        if (items != null) {
            for (Document2 doc : items) {
                if (item.equals(doc)) {
                    // The pending signee moved on to someone else
                    Item signee = item.getFirstPendingSignee();
                    // Closes only when both signees exist and their ids differ; a missing signee
                    // on either side leaves the screen open.
                    if (signee != null && document != null && !signee.getId().equals(document.getId())) {
                        if (view != null) {
                            view.showClosed();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPartial(List<Document2> items) {
        if (items != null) {
            for (Document2 doc : items) {
                if (item.equals(doc)) {
                    if (view != null) {
                        view.showTitle(title);
                    }
                }
            }
        }
    }

    /**
     * Failed list results are ignored.
     */
    @Override
    public void onFailure(List<Document2> items) {}

    @Override
    public String getLabel() {
        return manager.getSessionId();
    }

    @Override
    public String getPath() {
        // Uses the session name, or the short name from the session config when the name is blank.
        String name = SessionManager.getInstance().getName();
        return LinkUtils.isBlank(name) ? UserNameUtil.getShortName(SessionManager.getInstance().getConfig()) : name;
    }

    @Override
    public void rename(final String name) {
        // No request is sent when the new name equals the current session name or the short-name
        // fallback; the view is told it is renamed at once.
        if (LinkUtils.isEqualSequence(name, SessionManager.getInstance().getName()) || LinkUtils.isEqualSequence(name, UserNameUtil.getShortName(SessionManager.getInstance().getConfig()))) {
            if (view != null) {
                view.showRenamed();
            }
            return;
        }
        // Both outcomes of this request end the same way, with showRenamed.
        SessionManager.getInstance().removeItem(name, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showRenamed();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showRenamed();
                }
            }
        });
    }

    @Override
    public void loadData(Room room) {
        // Sends the request for the room with this presenter as listener, then calls listPending.
        loader = new BinderFileManager();
        loader.sendRequest(room, null, this);
        loader.listPending(null);
    }

    @Override
    public void destroy() {
        if (loader != null) {
            loader.close();
            loader = null;
        }
        if (operator != null) {
            operator.disconnect();
            operator = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void saveFile(final String annotation, final int rotation, final boolean edit) {
        if (view != null) {
            view.showProgress();
        }
        if (edit) {
            startExport(annotation, rotation, edit);
        } else {
            manager.leaveSession(annotation, new ResultCallback<Void>() {

                @Override
                public void onError3(int error, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    startExport(annotation, rotation, edit);
                }
            });
        }
    }

    // Uploads the signature image, downloading it first when no local copy is known
    private void startExport(final String annotation, final int rotation, final boolean edit) {
        // Stores the annotation before the image source is chosen.
        AnnotationManager.getInstance().setAnnotation(annotation);
        if (!edit) {
            String name = manager.getKeyName();
            // An empty key name means no local copy, so the file is downloaded and the new name it
            // reports is uploaded.
            if (StringUtil.isEmpty(name)) {
                manager.downloadFile(new Item.DownloadCallback() {
                    @Override
                    public void onError(String name, int code, String error) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError();
                        }
                    }

                    @Override
                    public void onSuccess(String oldName, String newName) {
                        downloadImage(newName, annotation, rotation);
                    }

                    @Override
                    public void onProgress(String name, long value, long total) {}
                });
            } else {
                downloadImage(name, annotation, rotation);
            }
        } else {
            // In edit mode the image path comes from the AnnotationManager, not the session.
            downloadImage(AnnotationManager.getInstance().getImagePath(), annotation, rotation);
        }
    }

    @Override
    public void getSignaturePath() {
        final String name = manager.getKeyName();
        if (!LinkUtils.isBlank(name)) {
            if (view != null) {
                view.showSignature(name);
            }
        } else {
            manager.downloadFile(new Item.DownloadCallback() {
                @Override
                public void onError(String name, int code, String error) {}

                @Override
                public void onSuccess(String oldName, String newName) {
                    if (view != null) {
                        view.showSignature(newName);
                    }
                }

                @Override
                public void onProgress(String name, long value, long total) {}
            });
        }
    }

    /**
     * Supplies the session controller; being non-private and non-final, a subclass in this package
     * can return a different SessionController.
     */
    SessionController createManager() {
        return SessionManager.getInstance();
    }

    @Override
    public void detachView() {
        view = null;
    }
}
