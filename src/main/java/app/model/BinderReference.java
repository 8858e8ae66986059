package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One reference (attachment) of a transaction, as the action editors read it: a Binder2 whose
 * files are the one file it points at. Type 0 is a file added to the action itself.
 */
public class BinderReference extends Binder2 {

    public BinderReference() {
    }

    public BinderReference(String objectId, String itemId) {
        super(objectId, itemId);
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
