/*
 * Keeps the signee fields of a sign document in step between the server and a SignFieldsView. With
 * ownSign off, it follows the host room's board and lists the signees of the preset signDocument.
 * With ownSign on, it first loads the current user's binder; on each state change it copies
 * baseDocument into a new sign document, finalizes it and carries over template assignees.
 * saveFields deletes signatures and signees no longer chosen, adds new ones, then reorders them
 * for ordered signing. ownSign and the documents should be set before attachView, and destroy
 * undoes init's registrations.
 */
package app.binder.signee;

import android.text.TextUtils;

import app.model.BinderMember;
import app.model.Document2;
import app.model.DocumentElement;
import app.model.Item;
import app.model.PageElement;
import app.model.Room;
import app.model.SignatureElement;
import app.model.SigneeElements;
import app.model.SigningRequest;
import app.model.User;
import app.model.UserBinder;

import app.meet.BinderInteractor;
import app.meet.DocumentListLoader;
import app.meet.OrgMemberManager;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.UserService;

import app.meet.BinderService;

import event.BusEvent;

import mvp.BasePresenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

public class SignFieldsPresenterImpl extends BasePresenter<SignFieldsView, Room> implements SignFieldsPresenter, RemoteApi.SyncListener {

    /**
     * Set by loadSigner and read by getSignerId, createDocument and deleteSignDocument, so those
     * need the binder loaded first.
     */
    private UserBinder currentUser;
    private Room host;
    private int selectedIndex = 0;
    /**
     * Selects own-signing mode, where the current user's binder replaces the host board as signer.
     */
    private boolean ownSign = false;
    private BinderInteractor signService;
    private UserService templateService;
    private Document2 signDocument;
    private Document2 baseDocument;
    private DocumentListLoader documentService;
    /**
     * Template assignments, matched to the base document's signees by sequence in createDocument.
     */
    private List<SigningRequest> templateFields;

    @Override
    public void init(Room host) {
        this.host = host;
        signService = new BinderInteractor();
        templateService = new OrgMemberManager();
        // Balanced by unregister in destroy; EventBus rejects a second registration of the same
        // object.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(SignFieldsView view) {
        super.attachView(view);
        // The presenter hears sync callbacks from the interactor, so the membership callbacks
        // below redraw the list.
        signService.addListener(this);
        if (ownSign) {
            reloadView();
        } else {
            // Another user's room: fetch the host board's details; the sync callbacks then redraw.
            signService.fetchDetails(host.getBoardId(), null);
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onMembersLoaded(List<BinderMember> members) {
        reloadView();
    }

    @Override
    public void onMembersAdded2(List<BinderMember> members) {
        reloadView();
    }

    @Override
    public void onMembersRemoved2(List<BinderMember> members) {
        reloadView();
    }

    @Override
    public void onStateChanged(boolean tempMode) {

        // In own mode every state change creates a fresh sign document from baseDocument.
        if (ownSign) {
            createDocument();
        } else {
            reloadView();
        }
    }

    @Override
    public void onMemberUpdated(RemoteApi.Member member) {

    }

    @Override
    public void onMemberJoined(BinderMember member, long timestamp) {

    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onWarningCode(int code, String message) {

    }

    @Override
    public void onSync() {

    }

    @Override
    public void onLoadError(int code, String message) {

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onStatus(int status, String message) {

    }

    @Override
    public void setSignEnabled(boolean enabled) {
        if (signService != null) {
            // Resends the document's current name and order number, changing only the enabled
            // flag; the save button mirrors the outcome.
            signService.updateSignatureFile(signDocument, signDocument.getName(), signDocument.getOrderNumber(), enabled, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.setSaveButtonEnabled(true);
                    }
                }

                @Override
                public void onError(int errCode, String error) {
                    if (view != null) {
                        view.setSaveButtonEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    public void changeSignMode(boolean enabled, ResultCallback<Void> callback) {

        if (signService != null) {
            // Same update as setSignEnabled, but the caller handles the result.
            signService.updateSignatureFile(signDocument, signDocument.getName(), signDocument.getOrderNumber(), enabled, callback);
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onHeartbeat() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void destroy() {
        super.destroy();
        EventBus.getDefault().unregister(this);

        if (signService != null) {
            signService.disconnect();
            // Nulling the services turns later setSignEnabled, changeSignMode and finishSigning
            // calls into no-ops.
            signService = null;
        }

        if (templateService != null) {
            templateService.close();
            templateService = null;
        }
    }

    @Override
    public void saveFields(List<User> selectFields) {

        // Copies the selection so pruning it leaves the caller's list intact; assignFields
        // receives that list later.
        List<User> fields = new ArrayList<>(selectFields);

        // Users with no session key are not yet signees of the document; despite the list's name,
        // syncFields adds them.
        List<User> removedFields = new ArrayList<>();
        for (Iterator<User> iterator = fields.iterator(); iterator.hasNext(); ) {
            User user = iterator.next();
            if (TextUtils.isEmpty(user.getSessionKey())) {
                removedFields.add(user);
                iterator.remove();
            }
        }

        //check any field removed
        List<SigningRequest> signees = signDocument.getSignees();
        // Drops every signee still matched by a selected user's session key, leaving in signees
        // only those the user deselected.
        if (signees.size() > 0) {
            for (Iterator<SigningRequest> iterator = signees.iterator(); iterator.hasNext(); ) {
                SigningRequest request = iterator.next();
                for (User user : fields) {
                    if (request.getId().equals(user.getSessionKey())) {
                        iterator.remove();
                    }
                }
            }
        }

        // Runs once the field changes succeed, to assign and reorder the signees.
        ResultCallback<Void> listener = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                assignFields(selectFields);
            }

            @Override
            public void onError(int errCode, String error) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        };

        // Example: selection A (key s1) and B (no key) against signees s1 and s2 leaves
        // removedFields [B] and signees [s2]. s2's signatures are deleted, then B is added and s2
        // removed, then assignFields runs.
        if (signees.size() > 0) {
            // Signatures of the dropped signees are deleted before the signees themselves.
            syncSignatures(signees, new ResultCallback<List<PageElement>>() {
                @Override
                public void onSuccess(List<PageElement> elements) {
                    if (removedFields.size() > 0 || signees.size() > 0) {
                        syncFields(removedFields, signees, listener);
                    } else {
                        assignFields(selectFields);
                    }
                }

                @Override
                public void onError(int errCode, String error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });

        } else if (removedFields.size() > 0) {
            // Only new users: add them, with nothing to remove.
            syncFields(removedFields, null, listener);
        } else {
            // Nothing changes on the server, so go straight to assigning order.
            assignFields(selectFields);
        }
    }

    @Override
    public void deleteSignDocument() {
        if (view != null) {
            view.showProgress();
        }
        // Deletes the current user's binder, so it needs loadSigner to have set currentUser.
        BinderService.getInstance().getBinderApi().deleteBinder(currentUser.getId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.showSignCompleted();
                }
            }

            @Override
            public void onError(int errCode, String error) {
                if (view != null) {
                    view.hideProgress();
                    view.setSignButtonEnabled(errCode == 3000);
                }
            }
        });
    }

    /**
     * Declared without a thread mode, so EventBus calls it on the posting thread; only code 213
     * with a view attached refreshes the sign status.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        if (busEvent.getEventCode() == 213 && view != null) {
            view.refreshSignStatus();
        }
    }

    @Override
    public void finishSigning() {

        if (signService != null) {
            if (view != null) {
                view.showProgress();
            }
            // Cancels the invitation on the sign document; on success the view shows the signing
            // as complete.
            signService.cancelInvitation(signDocument, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSignCompleted();
                    }
                }

                @Override
                public void onError(int errCode, String error) {
                    if (view != null) {
                        view.hideProgress();
                        view.setSignButtonEnabled(errCode == 3000);
                    }
                }
            });
        }
    }


    private void assignFields(List<User> selectFields) {

        // Only sign-by-order documents are reordered; others just show the document and fields.
        if (signDocument.isSignByOrder()) {
            List<Item> items = new ArrayList<>();
            List<SigningRequest> signees = signDocument.getSignees();
            SigningRequest request = null;
            for (User user : selectFields) {
                // A user that already has a session key stands for an existing signee, sent as a
                // new request holding that key and the signer id.
                if (!TextUtils.isEmpty(user.getSessionKey())) {
                    request = new SigningRequest();
                    request.setOwnerId(getSignerId());
                    request.setSessionKey(user.getSessionKey());
                    items.add(request);
                } else {
                    // A newly added user is matched to the signee whose actor has the same user
                    // id, and takes that signee's id as its session key.
                    for (Iterator<SigningRequest> iterator = signees.iterator(); iterator.hasNext(); ) {
                        request = iterator.next();
                        // A signee with no actor is passed over. Removing the match from the
                        // iterator and checking items ensures each signee is used once.
                        if (request.getActor() != null && request.getActor().getUserId().equals(user.getUserId())
                                && !items.contains(request)) {
                            user.setSessionKey(request.getId());
                            items.add(request);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }

            // Example: selection [A (key s1), B] with signees s1 for A and s3 for B yields items
            // [request for s1, s3], and B's session key becomes s3; reorderSignees applies that
            // order.
            if (signService != null) {
                signService.reorderSignees(items, signDocument, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.hideProgress();
                            view.showDocument(getSignerId(), signDocument);
                            refreshFields();
                        }
                    }

                    @Override
                    public void onError(int errCode, String error) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError();
                        }

                    }
                });
            }

        } else {
            if (view != null) {
                view.hideProgress();
                view.showDocument(getSignerId(), signDocument);
                refreshFields();
            }
        }
    }

    public String getSignerId() {
        // Own mode needs currentUser loaded; otherwise the host room's board id is used.
        return ownSign ? currentUser.getId() : host.getBoardId();
    }

    /**
     * Own mode reloads the current binder and leaves progress showing until a later callback
     * clears it; otherwise the list is rebuilt at once from signDocument.
     */
    private void reloadView() {
        if (view != null) {
            view.showProgress();
        }

        if (ownSign) {
            loadSigner();
        } else if (view != null) {
            view.hideProgress();
            refreshFields();
        }
    }

    private void loadSigner() {
        // Chains two fetches: the current binder, then a details subscription on its id, whose
        // sync callbacks, such as onStateChanged, drive the next step.
        BinderService.getInstance().getBinderApi().fetchCurrentBinder(new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                currentUser = binder;
                signService.fetchDetails(currentUser.getId(), null);
            }

            @Override
            public void onError(int errCode, String error) {
                if (view != null) {
                    view.hideProgress();
                    view.setSignButtonEnabled(errCode == 3000);
                }
            }
        });
    }

    private void createDocument() {
        // The loader is created once and reused by later calls.
        if (documentService == null) {
            documentService = new DocumentListLoader();
        }

        // Copies baseDocument into a new sign document in the current user's binder, then
        // finalizes it before fields are assigned.
        documentService.createSignDocument(baseDocument.getBinderId(), currentUser.getId(), baseDocument.getId(), true, new ResultCallback<Document2>() {
            @Override
            public void onSuccess(Document2 document) {
                signDocument = document;
                documentService.finalizeDocument(signDocument, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (templateFields != null && templateFields.size() > 0) {
                            List<SigningRequest> signFields = signDocument.getSignees();
                            List<SigningRequest> refFields = baseDocument.getSignees();
                            List<SigneeElements> signFieldList = new ArrayList<>();
                            // Pairs base and copy by index, so the copy must list its signees in
                            // the same order and number as baseDocument; each template field with
                            // the same sequence assigns that copied signee to its actor.
                            for (int i = 0; i < refFields.size(); i++) {
                                for (SigningRequest request : templateFields) {
                                    SigningRequest reqi = refFields.get(i);
                                    SigningRequest copiedReqi = signFields.get(i);
                                    // Example: base sequences [1, 2] and a template field of
                                    // sequence 2 with actor U assign copied signee 1, with its
                                    // order number and element ids, to U; template fields without
                                    // an actor add nothing.
                                    if (reqi.getSequence() == request.getSequence()) {
                                        SigneeElements fields = new SigneeElements();
                                        fields.setSigneeId(copiedReqi.getId());
                                        if (request.getActor() != null) {
                                            fields.setUserId(request.getActor().getUserId());
                                            fields.setOrderNumber(copiedReqi.getOrderNumber());
                                            List<String> ids = new ArrayList<>();
                                            for (DocumentElement element : copiedReqi.listElements()) {
                                                ids.add(element.getId());
                                            }
                                            fields.setElements(ids);
                                            signFieldList.add(fields);
                                        }
                                    }
                                }
                            }
                            // The list refreshes whether or not the update succeeds.
                            documentService.updateFields(signDocument, null, signFieldList, null, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    refreshFields();
                                }

                                @Override
                                public void onError(int errCode, String error) {
                                    refreshFields();
                                }
                            });
                        } else {
                            refreshFields();
                        }

                    }

                    @Override
                    public void onError(int errCode, String error) {
                        if (view != null) {
                            view.hideProgress();
                            view.setSignButtonEnabled(errCode == 3000);
                        }
                    }
                });
            }


            @Override
            public void onError(int errCode, String error) {
                if (view != null) {
                    view.hideProgress();
                    view.setSignButtonEnabled(errCode == 3000);
                }
            }
        });

    }

    /**
     * Builds one SigneeElements per user id to add and one per request id to remove; a null list
     * contributes nothing. Uses a fresh loader, not the shared field.
     */
    private void syncFields(List<User> users, List<SigningRequest> requests, ResultCallback<Void> listener) {

        List<SigneeElements> add = new ArrayList<>();
        if (users != null) {
            for (User user : users) {
                SigneeElements fields = new SigneeElements();
                fields.setUserId(user.getUserId());
                add.add(fields);
            }
        }
        List<SigneeElements> remove = new ArrayList<>();
        if (requests != null) {
            for (Item req : requests) {
                SigneeElements fields = new SigneeElements();
                fields.setSigneeId(req.getId());
                remove.add(fields);
            }
        }
        DocumentListLoader documentService = new DocumentListLoader();
        documentService.updateFields(signDocument, add, null, remove, listener);
    }

    private void syncSignatures(List<SigningRequest> requests, ResultCallback<List<PageElement>> listener) {
        // Gathers every signature element of the given signees; each must be a SignatureElement,
        // or the cast loop below throws ClassCastException.
        List elements = new ArrayList<>();
        for (SigningRequest request : requests) {
            elements.addAll(request.listElements());
        }

        List<PageElement> removePages = new ArrayList<>();
        // Each element becomes a page and element id pair to delete from the document.
        for (SignatureElement element : (List<SignatureElement>) elements) {
            PageElement page = new PageElement();
            page.setPageId(element.getCurrentSignaturePage());
            page.setElementId(element.getId());
            removePages.add(page);
        }

        DocumentListLoader documentService = new DocumentListLoader();
        documentService.saveSignatures(signDocument, null, null, removePages, listener);
    }

    /**
     * Rebuilds the view's list from the document's signees in order, stamping each actor with its
     * request id as session key so saveFields can tell existing signees from new ones. A signee
     * with no actor still adds a null entry to the list. Does nothing while signDocument is null.
     */
    private void refreshFields() {

        if (signDocument != null) {
            List<SigningRequest> signees = signDocument.getSignees();
            User user = null;
            List<User> fields = new ArrayList<>();
            for (SigningRequest req : signees) {
                user = req.getActor();
                if (user != null) {
                    user.setSessionKey(req.getId());
                }
                fields.add(user);
            }

            if (view != null) {
                view.showFields(fields);
                view.setCanSign(signDocument.isSignByOrder());
                view.hideProgress();
            }
        }
    }

    @Override
    public void setSignDocument(Document2 signDocument) {
        // Read by setSignEnabled, changeSignMode, saveFields and refreshFields.
        this.signDocument = signDocument;
    }

    @Override
    public void setTemplateFields(List<SigningRequest> fields) {
        this.templateFields = fields;
    }

    @Override
    public void setOwnSigning(boolean ownSigning) {
        this.ownSign = ownSigning;
    }

    @Override
    public void setBaseDocument(Document2 baseDocument) {
        // Source document for createDocument in own mode.
        this.baseDocument = baseDocument;
    }

    @Override
    public void refresh() {
        // Same path as a membership change: reloads the binder in own mode and redraws otherwise.
        reloadView();
    }
}
