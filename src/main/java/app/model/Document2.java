/*
 * Models a document sent for signing: it reads its fields from the inherited property store and
 * fetches its signees, pages and workflow step through the API client. getSignees feeds
 * getFirstPendingSignee, which getCurrentSignee, getCurrentSigner and getSigner build on; it also
 * feeds getSigneesWithDue and getOrderedSignees. getPages feeds getFirstPage and getPageCount.
 * Most attachments and members are built from an id property plus this document's scope id; the
 * creator and original resource are cached and rebuilt when the stored id changes, and a found
 * workflow step is kept for later calls. Only the id and the scope id cross a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.util.StringUtils;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import model.DocumentSource;

public class Document2 extends Document implements Parcelable, DocumentSource {

    public static final Creator<Document2> CREATOR = new Creator<Document2>() {
        @Override
        public Document2 createFromParcel(Parcel parcel) {
            // Reads the id first and the scope id second, the same order writeToParcel writes
            // them, so that the two values are not swapped. No other property is restored.
            String id = parcel.readString();
            String scopeId = parcel.readString();
            Document2 document2 = new Document2();
            document2.setObjectId(id);
            document2.setScopeId(scopeId);
            return document2;
        }

        @Override
        public Document2[] newArray(int i) {
            return new Document2[i];
        }
    };

    private static final String TAG = Document2.class.getSimpleName();

    /**
     * Creator built by getCreator, kept while the "creator" property still names the same id.
     */
    private BinderMember creatorCache;

    /**
     * Set once a workflow step lookup succeeds; while it is null, each getWorkflowStep call sends
     * a new request.
     */
    private WorkflowStep workflowStep;

    public Attachment2 getConvertedPdf() {
        String value = getStringProperty("converted_pdf_resource");
        // A missing or empty "converted_pdf_resource" means there is no PDF, so null is returned.
        // Otherwise a new Attachment2 is built on every call, with no caching.
        if (value == null || value.equals("")) {
            return null;
        }
        Attachment2 attachment = new Attachment2();
        attachment.setObjectId(value);
        attachment.setScopeId(this.scopeId);
        return attachment;
    }

    public SigningRequest getFirstPendingSignee() {
        SigningRequest myslgnee;
        // When signing is not by order, the user's own unsubmitted signee comes first. For
        // example, with signees A (submitted), B and me, this returns me rather than B.
        if (!isSignByOrder() && (myslgnee = getMySignee()) != null && !myslgnee.isSubmitted()) {
            return myslgnee;
        }
        // By-order signing, or no pending signee of my own: the first unsubmitted signee in the
        // order getSignees returns. That order is the response order, not the one from
        // getOrderedSignees.
        for (SigningRequest next : getSignees()) {
            if (!next.isSubmitted()) {
                return next;
            }
        }
        return null;
    }

    /**
     * Asks for the "signee" list of this document and builds a SigningRequest holding only the id
     * and this scope for each non-null entry. A failed status adds nothing.
     */
    public List<SigningRequest> getSignees() {
        final ArrayList arrayList = new ArrayList();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setTargetId(this.objectId);
        apiRequest.setScope(this.scopeId);
        apiRequest.setItemId(this.itemId); // the document's own signees, not every signee of its board
        apiRequest.addParam("property", "signee");
        this.apiClient.sendRequest(apiRequest, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String str) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    for (ResponseData responseData : apiResponse.getData().getList("signee")) {
                        if (responseData != null) {
                            SigningRequest signee = new SigningRequest();
                            signee.setId(responseData.getString("id"));
                            signee.setScopeId(Document2.this.scopeId);
                            arrayList.add(signee);
                        }
                    }
                }
            }
        });
        // The returned list holds only the signees the callback has added by the time sendRequest
        // returns.
        return arrayList;
    }

    public List<SigningRequest> getSigneesWithDue() {
        ArrayList arrayList = new ArrayList();
        for (SigningRequest next : getSignees()) {
            // Only signees with at least one element are kept; a signee with a count of 0 is
            // dropped.
            if (next.getElementsCount() > 0) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /** The signee whose turn it is, or, when none is, a signee entry of the document's binder. */
    public SigningRequest getSigner() {
        SigningRequest signee = getCurrentSignee();
        if (signee == null) {
            signee = new SigningRequest();
            signee.setBinderId(getBinderId());
        }
        return signee;
    }

    /** The document's id in its binder. */
    public String getDocumentId() {
        return getItemId();
    }

    /** The room of the binder that holds this document. */
    public Room getBinder() {
        return new Room(getBinderId());
    }

    /** This document is the signature item of the given id. */
    public void setSignatureId(String signatureId) {
        setId(signatureId);
    }

    public String getOriginalName() {
        return super.getStringProperty("original_file_name");
    }

    public String getDisplayFileName() {
        String value = super.getStringProperty("original_file_name");
        if (TextUtils.isEmpty(value)) {
            return getName();
        }
        return value;
    }

    public WorkflowStep getWorkflowStep() {
        // A result is cached only when a step was found, so a null result sends the request again
        // on the next call.
        if (this.workflowStep == null) {
            final List arrayList = new ArrayList();
            String uuid = UUID.randomUUID().toString();
            ApiRequest apiRequest = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            apiRequest.setRequestId(uuid);
            apiRequest.setScope(this.scopeId);
            apiRequest.addParam("base_object_id", this.objectId);
            this.apiClient.sendRequest(apiRequest, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse, String str) {
                    if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = apiResponse.getData();
                        if (data != null) {
                            data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            if (!TextUtils.isEmpty(stepId)) {
                                arrayList.add(new WorkflowStep(Document2.this.scopeId, stepId));
                            }
                        }
                    }
                }
            });
            // When the callback has not added a step with a non-empty step_id by the time
            // sendRequest returns, the result is null and nothing is cached.
            if (arrayList.isEmpty()) {
                return null;
            }
            this.workflowStep = (WorkflowStep) arrayList.get(0);
        }
        return this.workflowStep;
    }

    /** The signers by their signing order. */
    public List<SigningRequest> getOrderedSignees() {
        List<SigningRequest> list = getSignees();
        // Sorts by the numeric value of the order number, so "2" comes before "10", which is not
        // how a string comparison orders them.
        list.sort(Comparator.comparingDouble(s -> {
            try {
                return Double.parseDouble(s.getOrderNumber());
            } catch (RuntimeException e) {
                // A null or non-numeric order number throws NullPointerException or
                // NumberFormatException; both are caught here and sort last. List.sort is stable,
                // so several such signees keep their fetched order.
                return Double.MAX_VALUE;
            }
        }));
        return list;
    }

    public SigningRequest getMySignee() {
        // Builds a new SigningRequest from the "my_signee" id on each call, or returns null when
        // that property is empty.
        String value = super.getStringProperty("my_signee");
        if (!StringUtils.isEmpty(value)) {
            SigningRequest signee = new SigningRequest();
            signee.setId(value);
            signee.setScopeId(this.scopeId);
            return signee;
        }
        return null;
    }

    /** Who sent the document for signing: its creator. */
    public BinderMember getOwner() {
        return getCreator();
    }

    @Override
    public BinderMember getCreator() {
        String value = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(value)) {
            BinderMember binderMember = this.creatorCache;
            // Reuses the cached member unless it is missing or its id differs from the stored
            // creator id. This keeps the same instance while the creator is unchanged.
            if (binderMember == null || !StringUtils.isEqual(binderMember.getId(), value)) {
                this.creatorCache = new BinderMember();
                this.creatorCache.setObjectId(value);
                this.creatorCache.setScopeId(this.scopeId);
                // the creator as a member of the conversation (setObjectId and setScopeId both set the conversation)
                this.creatorCache.setItemId(value);
            }
        } else {
            // An empty creator property drops the cache, so a later non-empty value builds a fresh
            // member.
            this.creatorCache = null;
        }
        return this.creatorCache;
    }

    @Override
    public Page getFirstPage() {
        // Runs a full page request; an empty or failed fetch gives null.
        List<Page> pages = getPages();
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    @Override
    public Attachment2 getOriginalResource() {
        String value = super.getStringProperty("original_resource");
        if (!TextUtils.isEmpty(value)) {
            Item item = this.originalResource;
            // Same caching rule as getCreator: the inherited originalResource field is rebuilt
            // only when its id no longer matches the "original_resource" property.
            if (item == null || !Objects.equals(item.getId(), value)) {
                this.originalResource = new Attachment2();
                this.originalResource.setObjectId(value);
                this.originalResource.setScopeId(this.scopeId);
            }
        } else {
            // With no "original_resource" value, the inherited field is also cleared, not just the
            // return value.
            this.originalResource = null;
        }
        return this.originalResource;
    }

    @Override
    public List<Page> getPages() {
        // Same request shape as getSignees but for the "pages" property. A failed status leaves
        // the list empty.
        final ArrayList arrayList = new ArrayList();
        String uuid = UUID.randomUUID().toString();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(uuid);
        apiRequest.setTargetId(this.objectId);
        apiRequest.setScope(this.scopeId);
        apiRequest.setItemId(this.itemId); // the document's own pages, not every page of its board
        apiRequest.addParam("property", "pages");
        this.apiClient.sendRequest(apiRequest, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String str) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    for (ResponseData responseData : apiResponse.getData().getList("pages")) {
                        if (responseData != null) {
                            Page page = new Page();
                            page.setId(responseData.getString("id"));
                            page.setScopeId(Document2.this.scopeId);
                            arrayList.add(page);
                        }
                    }
                }
            }
        });
        return arrayList;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the reads in CREATOR.createFromParcel: id first, then scope
        // id.
        parcel.writeString(getId());
        parcel.writeString(getScopeId());
    }

    /** The signed document (its converted PDF), or null before there is one. */
    public Attachment2 getSignedContent() {
        return getConvertedPdf();
    }

    public Attachment2 getConvertedPdfWithCoc() {
        // Same rule as getConvertedPdf, but read from the "converted_pdf_with_coc_resource"
        // property.
        String value = getStringProperty("converted_pdf_with_coc_resource");
        if (value == null || value.equals("")) {
            return null;
        }
        Attachment2 attachment = new Attachment2();
        attachment.setObjectId(value);
        attachment.setScopeId(this.scopeId);
        return attachment;
    }

    /** The view token made for this signature on its board (a flow step's mock signature has one). */
    public String getViewToken() {
        return getString("view_token");
    }

    public String getDescription() {
        return super.getStringProperty("description");
    }

    public long getDueDate() {
        return super.getLongProperty("due_date");
    }

    public String getOrderNumber() {
        return super.getStringProperty("order_number");
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public String getTemplateDescription() {
        return super.getStringProperty("template_description");
    }

    public String getTemplateName() {
        return super.getStringProperty("template_name");
    }

    /** When the signature was completed: its last update once finished, else 0. */
    public long getSignedDate() {
        return isFinished() ? getUpdatedTime() : 0;
    }

    public boolean isFinished() {
        // Status 40 counts as finished. It also drives isCompleted, isNotFinished, isClosed and
        // getSignedDate.
        return getStatus() == 40;
    }

    public boolean isNotFinished() {
        return !isFinished();
    }

    public boolean isClosed() {
        // Declined (status 30) or finished (status 40); any other status counts as open.
        return isDeclined() || isFinished();
    }

    public boolean isDeclined() {
        return getStatus() == 30;
    }

    /** The signee whose turn it is (see getFirstPendingSignee). */
    public SigningRequest getCurrentSignee() {
        return getFirstPendingSignee();
    }

    /** Signers sign one after another, in order. */
    public boolean isSequential() {
        return isSignByOrder();
    }

    /** Locked for changes while a signer is at work on it. */
    public boolean isLocked() {
        return super.getBooleanProperty("is_locked");
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public boolean isSignByOrder() {
        return super.getBooleanProperty("sign_by_order");
    }

    public boolean isTemplate() {
        return super.getBooleanProperty("is_template");
    }

    @Override
    public boolean isSignable() {
        return true;
    }

    @Override
    public String getName() {
        return super.getStringProperty("name");
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    @Override
    public int getPageCount() {
        // Sends a page request on every call rather than using a stored count.
        return getPages().size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    @Override
    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public long getFileSize() {
        return super.getLongProperty("file_size");
    }

    /** The signer whose turn it is now (the first who has not signed), or null. */
    public SigningRequest getCurrentSigner() {
        return getFirstPendingSignee();
    }
}
