package app.model;

import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;
import model.BinderFolder;

public class BinderFile extends Item {

    protected Attachment2 originalResource;

    /** The object (binder) the file is taken from, when it is attached from elsewhere. */
    public String getOwnerId() {
        return getString("owner_id");
    }

    public void setOwnerId(String ownerId) {
        put("owner_id", ownerId);
    }

    public BinderFile() {
    }

    public BinderFile(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The stored file itself (its attachment, else its content resource). */
    public Attachment2 getAttachment() {
        String id = getString("attachment");
        if (id.isEmpty()) return getContent();
        Attachment2 attachment = new Attachment2();
        attachment.setBinderId(binderId);
        attachment.setItemId(id);
        return attachment;
    }

    /** The file itself as an entry of its binder's file tree (what the pager opens). */
    public Attachment toAttachment() {
        return new Attachment(binderId, getId());
    }

    /** The file's content resource (its uploaded original). */
    public Attachment2 getContent() {
        String id = getString("content");
        if (id.isEmpty()) return null;
        Attachment2 content = new Attachment2();
        content.setBinderId(binderId);
        content.setItemId(id);
        return content;
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public BinderMember getCreator() {
        String userId = getString("creator");
        return userId.isEmpty() ? null : new BinderMember(binderId, userId);
    }

    public String getCustomInfo() {
        return getString("custom_info");
    }

    public String getDisplayFileName() {
        return getString("display_file_name");
    }

    public String getExtension() {
        return getString("extension");
    }

    /** The stored entry of the file: its id and its state (0 once uploaded and ready). */
    public FileEntry getFileEntry() {
        return new FileEntry(getString("file_entry"), getState().isReady() ? 0 : 1);
    }

    public static final class FileEntry {
        private final String id;
        private final int state;

        FileEntry(String id, int state) {
            this.id = id;
            this.state = state;
        }

        public String getId() {
            return id;
        }

        public int getState() {
            return state;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public String getFileId() {
        return getString("file_id");
    }

    /** The stored file's name (the file's own name when no separate one is kept). */
    public String getFileName() {
        String fileName = getString("file_name");
        return fileName.isEmpty() ? getName() : fileName;
    }

    public Page getFirstPage() {
        List<Page> pages = getPages();
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** The folder holding the file, or null at the top level. */
    public BinderFolder getFolder() {
        String folderId = getString("folder_id");
        return folderId.isEmpty() ? null : new BinderFolder(binderId, folderId);
    }

    /** The workflow step the file was uploaded for (a file request), or null. */
    public WorkflowStep getWorkflowStep() {
        String stepId = getString("workflow_step");
        return stepId.isEmpty() ? null : new WorkflowStep(binderId, stepId);
    }

    /** The file's title is its name. */
    public void setTitle(String title) {
        setName(title);
    }

    public String getName() {
        return getString("name");
    }

    public Attachment2 getOriginalResource() {
        String resId = getString("original_resource");
        if (resId.isEmpty()) {
            originalResource = null;
        } else if (originalResource == null || !resId.equals(originalResource.getId())) {
            originalResource = new Attachment2();
            originalResource.setBinderId(objectKey());
            originalResource.setItemId(resId);
        }
        return originalResource;
    }

    /** The page that stands for the file (its cover page, else its first). */
    public Page getPage() {
        String id = getString("page");
        if (id.isEmpty()) return getFirstPage();
        Page page = new Page();
        page.setBinderId(binderId);
        page.setItemId(id);
        return page;
    }

    public int getPageCount() {
        return getInt("page_count");
    }

    /** The file's number of pages. */
    public int getCount() {
        return getPageCount();
    }

    /** The file's pages, in order. */
    public List<Page> getPages() {
        List<Page> pages = new ArrayList<>();
        for (String pageId : getStringList("pages")) {
            Page page = new Page();
            page.setBinderId(objectKey());
            page.setItemId(pageId);
            pages.add(page);
        }
        return pages;
    }

    public Attachment getParent() {
        return getFolder();
    }

    public BinderFolder getParentFolder() {
        String folderId = getString("folder_id");
        return folderId.isEmpty() ? null : new BinderFolder(binderId, folderId);
    }

    public String getPath() {
        return getString("path");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public long getSize() {
        return getLong("size");
    }

    public State getState() {
        return new State(getString("state"));
    }

    /** The upload state of a file: ready once nothing is left to upload or convert. */
    public static final class State {
        private final String value;

        State(String value) {
            this.value = value;
        }

        public boolean isReady() {
            return value.isEmpty() || "ready".equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String getTitle() {
        return getName();
    }

    /** The id of the transaction the file belongs to, or "" when it belongs to none. */
    public String getTransactionId() {
        String id = getString("transaction");
        return id == null ? "" : id;
    }

    /** The id of the signature document made from this file, or "" when none was made. */
    public String getSignatureFileId() {
        String id = getString("signature_file");
        return id == null ? "" : id;
    }

    /** Only a preview of the file is kept (it cannot be downloaded or annotated). */
    public boolean isPreviewOnly() {
        return getBoolean("is_preview_only");
    }

    /** The file's pages as items of the page pager. */
    public List<Item> getItems() {
        return new ArrayList<>(getPages());
    }

    /** The transaction the file belongs to (its "transaction" id), or null. */
    public Transaction getTransaction() {
        String id = getString("transaction");
        return TextUtils.isEmpty(id) ? null : Transaction.create(getObjectId(), id);
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public String getVersion() {
        return getString("version");
    }

    /** The file's current version is locked (being edited or signed), so it is not copied. */
    public boolean isVersionLocked() {
        return getBoolean("is_locked");
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public void setUploadProgress(float value) {
        put("upload_progress", value);
    }

    public void setUploadStatus(int value) {
        put("upload_status", value);
    }

    public boolean isSignable() {
        return getBoolean("is_signable");
    }

    public int getProgressStatus() {
        return getInt("progress_status");
    }

    public BinderMember getActor() {
        String userId = getString("actor");
        return userId.isEmpty() ? null : new BinderMember(binderId, userId);
    }

    /** Whether the file sits in that folder (null: at the top level). */
    public boolean isInFolder(Attachment folder) {
        String folderId = getString("folder_id");
        return folder == null ? folderId.isEmpty() : folderId.equals(folder.getId());
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    /** A file attached to an action rather than a file of the binder's own list. */
    /** Stored on the server (it has a sequence number there), not a local file still uploading. */
    public boolean isServerFile() {
        return getLong("sequence") > 0;
    }

    /** The kind of file, as stored. */
    public int getFileKind() {
        return getInt("file_kind");
    }

    public boolean isAttachment() {
        return getBoolean("is_attachment");
    }

    /** The sign document made from this file, or null when none was. */
    public Document2 getSignFile() {
        String id = getSignatureFileId();
        if (id == null || id.isEmpty()) return null;
        Document2 document = new Document2();
        document.setBinderId(binderId);
        document.setItemId(id);
        return document;
    }

    /** What the file was made from (its original resource), or null for a file uploaded as is. */
    public Object getSourceObject() {
        return getOriginalResource();
    }

    /** The signature resource of the file (the signed copy), or null when it has none. */
    public Attachment2 getSignature() {
        String resId = getString("signature");
        if (resId.isEmpty()) return null;
        Attachment2 signature = new Attachment2();
        signature.setBinderId(binderId);
        signature.setItemId(resId);
        return signature;
    }
}
