package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One reference (attachment) of a transaction: who added it and the file it points at. Type 0 is
 * a file uploaded to the action itself.
 */
public class BinderReference extends TransactionReference {

    public BinderReference() {
    }

    public BinderReference(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** 0 for a file reference (stored as "FILE" or 0), else the stored number. */
    public int getType() {
        String type = getString("type");
        return type.isEmpty() || "FILE".equals(type) ? 0 : getInt("type");
    }

    public BinderMember getCreator() {
        String userId = getString("creator");
        return userId.isEmpty() ? null : new BinderMember(binderId, userId);
    }

    /** The files the reference holds. */
    public List<Object> getFiles() {
        List<Object> files = new ArrayList<>();
        String fileId = getString("file");
        if (!fileId.isEmpty()) {
            files.add(new BinderFile(binderId, fileId));
        }
        return files;
    }
}
